/*
 * Registers one native module and the MonkeyPageHost view manager with React Native. The module
 * lets JS read the trial build flag, ask whether a page key is in NativePageReadiness's ready set,
 * and report that a page has painted. Reporting a paint runs, under the object's lock, any actions
 * that were waiting on that key.
 */
package com.ixrevo.monkeyai

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

internal const val PAINT_FALLBACK_MS = 90L
internal const val REVEAL_MS = 120L

class NativePagePackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(
      object : ReactContextBaseJavaModule(context) {
        override fun getName() = "NativePageTrial"

        // The build's NATIVE_PAGE_TRIAL flag. JS reads it as a constant when the module loads.
        override fun getConstants() = mapOf("enabled" to BuildConfig.NATIVE_PAGE_TRIAL)

        @ReactMethod
        fun isPageReady(key: String, promise: Promise) {
          // Resolves false for any key that was never added to the ready set or was dropped by
          // forget.
          promise.resolve(NativePageReadiness.ready.contains(key))
        }

        @ReactMethod
        fun pagePainted(key: String) {
          NativePageReadiness.markPainted(key)
        }

        // Required by React Native's NativeEventEmitter.
        @ReactMethod
        fun addListener(name: String) {}

        @ReactMethod
        fun removeListeners(count: Double) {}
      }
    )

  override fun createViewManagers(context: ReactApplicationContext) =
    listOf(NativePageManager())
}
