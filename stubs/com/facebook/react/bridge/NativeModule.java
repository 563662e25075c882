/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * a module that JS reaches by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
