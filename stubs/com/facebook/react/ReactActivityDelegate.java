/*
 * Stand-in for the React Native runtime, which can't run here (no JS engine or bundle on the JVM):
 * holds the main component's name and gives the activity the root view the JS app would render into.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    mActivity.setContentView(new FrameLayout(mActivity));
  }
}
