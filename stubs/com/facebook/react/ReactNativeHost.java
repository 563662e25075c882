/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * the host that lists the packages whose native modules JS can call.
 */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  public abstract List<ReactPackage> getPackages();
}
