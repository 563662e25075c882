/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * a package that creates native modules for the bridge.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
