/*
 * Registers BookCompletionNotifierModule with React Native, so JavaScript reaches it as
 * BookCompletionNotifier.
 */
package com.weltavo.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class BookCompletionNotifierPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BookCompletionNotifierModule(reactContext))
}
