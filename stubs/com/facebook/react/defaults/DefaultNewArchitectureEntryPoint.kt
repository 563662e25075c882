/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * the New Architecture switches; no entry point is loaded here, so fabric stays off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set
}
