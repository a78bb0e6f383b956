package com.ixrevo.monkeyai

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * Lazy because ViewConfiguration needs this activity as context, which is usable only after
   * construction.
   */
  private val horizontalDragGuard by lazy {
    HorizontalDragLongPressGuard(ViewConfiguration.get(this).scaledTouchSlop.toFloat())
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // Sees every touch before the view tree does, so long presses are cancelled even when a child
    // consumes the event.
    horizontalDragGuard.observe(window.decorView, event)
    return super.dispatchTouchEvent(event)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of the saved bundle means no view state is restored when the activity
    // is recreated.
    super.onCreate(null)
    @Suppress("DEPRECATION")
    window.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Stops the system drawing a contrast scrim behind the transparent navigation bar; this
      // setting exists only from API 29.
      window.isNavigationBarContrastEnforced = false
    }
    // Draw edge-to-edge, behind the transparent navigation bar.
    WindowCompat.setDecorFitsSystemWindows(window, false)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "MonkeyAI"

  /**
   * Returns the instance of the ReactActivityDelegate. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
