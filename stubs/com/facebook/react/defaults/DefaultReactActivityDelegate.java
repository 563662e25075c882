/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * the default activity delegate, which takes the New Architecture's fabric flag.
 */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(
      ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
