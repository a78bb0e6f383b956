/*
 * Exposes a bridge module named MonkeyTls whose only method, setOrigin, passes the origin string
 * to TlsTrust and then resolves the promise with null.
 */
package com.ixrevo.monkeyai

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class TlsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MonkeyTls"

  @ReactMethod
  fun setOrigin(origin: String, promise: Promise) {
    TlsTrust.setOrigin(origin)
    promise.resolve(null)
  }
}
