/*
 * Lets JavaScript open a ZXing QR scanner activity and get the scanned text back through a
 * promise. scan keeps the caller's promise in pendingScan and starts the scanner for a result.
 * onActivityResult is registered with the context in init; when the scanner's request code comes
 * back, it takes that promise back and settles it. pendingScan is the only state the two methods
 * share, so this module has at most one scan open at a time.
 */
package com.ixrevo.monkeyai

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.zxing.integration.android.IntentIntegrator

class QrScannerModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), ActivityEventListener {
  // A single scanner at a time: a second request while one is open is rejected.
  private var pendingScan: Promise? = null

  init {
    // The scanner's result arrives through onActivityResult.
    context.addActivityEventListener(this)
  }

  override fun getName() = "MonkeyQrScanner"

  /**
   * Opens the camera QR scanner; resolves with the decoded text, or null when cancelled.
   */
  @ReactMethod
  fun scan(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("scan_unavailable", "当前没有可用的界面")
      return
    }
    if (pendingScan != null) {
      promise.reject("scan_busy", "已有扫码界面在打开")
      return
    }
    // Set before the activity starts so the result callback can find it. The catch below clears it
    // again if the start throws; otherwise every later scan would be refused as busy.
    pendingScan = promise
    val intent = IntentIntegrator(activity)
      .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
      .setBeepEnabled(false)
      .setOrientationLocked(false)
      .createScanIntent()
    try {
      activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE)
    } catch (error: Exception) {
      pendingScan = null
      promise.reject("scan_unavailable", error.message)
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != IntentIntegrator.REQUEST_CODE) return
    // A result with the scanner's request code but no waiting promise is dropped.
    val promise = pendingScan ?: return
    pendingScan = null
    // contents is null when the user backs out, so a cancelled scan resolves with null instead of
    // rejecting.
    promise.resolve(IntentIntegrator.parseActivityResult(resultCode, data).contents)
  }

  override fun onNewIntent(intent: Intent) {}
}
