/*
 * The Application that Android starts first; its React Native host lists the packages whose
 * native modules JavaScript can call.
 */
package com.weltavo.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(BookCompletionNotifierPackage())
    }
}
