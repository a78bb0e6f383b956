/*
 * Lets JavaScript trigger haptic feedback by name through the impact method of the MonkeyHaptics
 * module, which maps the name to a platform feedback constant and plays it on the current
 * activity's window.
 */
package com.ixrevo.monkeyai

import android.os.Build
import android.view.HapticFeedbackConstants
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class HapticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MonkeyHaptics"

  @ReactMethod
  fun impact(kind: String) {
    // With no foreground activity the call returns silently, and the decor view is read and used
    // on the UI thread, where View work has to happen.
    val activity = reactApplicationContext.currentActivity ?: return
    UiThreadUtil.runOnUiThread {
      val view = activity.window?.decorView ?: return@runOnUiThread
      // CONFIRM and REJECT exist only from API 30, so older devices fall back to other constants,
      // and unrecognised names use VIRTUAL_KEY.
      val type =
        when (kind) {
          "success" ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              HapticFeedbackConstants.CONFIRM
            } else {
              HapticFeedbackConstants.VIRTUAL_KEY
            }
          "medium" -> HapticFeedbackConstants.KEYBOARD_TAP
          "heavy" -> HapticFeedbackConstants.LONG_PRESS
          "warning", "error" ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              HapticFeedbackConstants.REJECT
            } else {
              HapticFeedbackConstants.LONG_PRESS
            }
          else -> HapticFeedbackConstants.VIRTUAL_KEY
        }
      view.performHapticFeedback(type)
    }
  }
}
