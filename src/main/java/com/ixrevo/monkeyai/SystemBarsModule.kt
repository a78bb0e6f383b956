package com.ixrevo.monkeyai

import androidx.core.view.WindowCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class SystemBarsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MonkeySystemBars"

  /**
   * "dark" gives dark status- and navigation-bar icons, "light" light ones.
   */
  @ReactMethod
  fun setStyle(style: String) {
    // Without a current activity there is no window to style, so the call does nothing.
    val activity = reactApplicationContext.currentActivity ?: return
    UiThreadUtil.runOnUiThread {
      val window = activity.window ?: return@runOnUiThread
      WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = style == "dark"
        isAppearanceLightNavigationBars = style == "dark"
      }
    }
  }
}
