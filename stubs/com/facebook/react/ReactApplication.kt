/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * the Application's hold on its React Native host.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
