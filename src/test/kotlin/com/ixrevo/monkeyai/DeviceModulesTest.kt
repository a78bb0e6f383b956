/*
 * Checks the app's small device modules. It covers haptics for each kind, the device name built
 * from manufacturer and model, system-bar icon appearance and the QR scanner round trip. It also
 * covers a touch rule for selectable text and the flush order of RemovalTransitionQueue. Calls
 * that post work to the main thread are followed by idling the main looper before anything is
 * asserted.
 */
package com.ixrevo.monkeyai

import android.app.Activity
import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import androidx.core.view.WindowCompat
import com.google.zxing.client.android.Intents
import com.swmansion.rnscreens.RemovalTransitionQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val run = AppRun()

  @Test
  fun hapticsPerformTheConstantOfEachKindOnTheDecorView() {
    val haptics = run.module<HapticsModule>("MonkeyHaptics")
    // warning and error both map to REJECT.
    val expected = mapOf(
      "success" to HapticFeedbackConstants.CONFIRM, "medium" to HapticFeedbackConstants.KEYBOARD_TAP,
      "heavy" to HapticFeedbackConstants.LONG_PRESS, "warning" to HapticFeedbackConstants.REJECT,
      "error" to HapticFeedbackConstants.REJECT, "light" to HapticFeedbackConstants.VIRTUAL_KEY,
    )
    for ((kind, constant) in expected) {
      haptics.impact(kind)
      ShadowLooper.idleMainLooper()
      assertEquals(kind, constant, shadowOf(run.activity.window.decorView).lastHapticFeedbackPerformed())
    }
    // After the activity is destroyed there is no decor view, and the impact call must still
    // return without throwing.
    run.controller.pause().stop().destroy()
    haptics.impact("heavy")
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun deviceNameDoesNotRepeatTheBrand() {
    // The model already starts with the manufacturer, ignoring case, so the name is the model
    // alone. The bare model Pixel 7 gets the manufacturer put in front.
    ShadowBuild.setManufacturer("Google")
    ShadowBuild.setModel("google Pixel 7")
    val info = run.module<DeviceInfoModule>("MonkeyDeviceInfo")
    assertEquals("google Pixel 7", info.constants["deviceName"])
    ShadowBuild.setModel("Pixel 7")
    assertEquals("Google Pixel 7", info.constants["deviceName"])
    // Here sdkVersion is a string, while the update module exports it as a number.
    assertEquals("35", info.constants["sdkVersion"])
  }

  @Test
  fun systemBarsSwitchTheIconAppearance() {
    val bars = run.module<SystemBarsModule>("MonkeySystemBars")
    val window = run.activity.window
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // dark sets both light-appearance flags, which Android draws as dark icons; light clears them
    // both.
    bars.setStyle("dark")
    ShadowLooper.idleMainLooper()
    assertTrue(controller.isAppearanceLightStatusBars && controller.isAppearanceLightNavigationBars)
    bars.setStyle("light")
    ShadowLooper.idleMainLooper()
    assertFalse(controller.isAppearanceLightStatusBars || controller.isAppearanceLightNavigationBars)
  }

  @Test
  fun qrScanResolvesTheTextOrNullAndRefusesASecondScan() {
    val scanner = run.module<QrScannerModule>("MonkeyQrScanner")
    val first = TestPromise().also(scanner::scan)
    // The second request arrives while the first scanner is open, so it is rejected at once.
    val busy = TestPromise().also(scanner::scan)
    assertEquals("scan_busy", busy.apply { await() }.code)
    val started = shadowOf(run.activity).nextStartedActivityForResult
    assertEquals(Intents.Scan.ACTION, started.intent.action)
    val result = Intent().putExtra(Intents.Scan.RESULT, "https://monkey.example/pair")
    // The result goes back through the activity, and the first promise must resolve with the
    // scanned text.
    shadowOf(run.activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    assertEquals("https://monkey.example/pair", first.await())
    val cancelled = TestPromise().also(scanner::scan)
    // A cancelled scan with no data resolves with null instead of rejecting.
    shadowOf(run.activity).receiveResult(shadowOf(run.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.await())
  }

  @Test
  fun aHorizontalDragCancelsTheLongPressOnSelectableTextAndAVerticalOneDoesNot() {
    var cancels = 0
    val text = object : TextView(run.activity) {
      override fun cancelLongPress() {
        cancels++
        super.cancelLongPress()
      }
    }
    text.setTextIsSelectable(true)
    run.activity.addContentView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    ShadowLooper.idleMainLooper()
    fun drag(dx: Float, dy: Float) {
      run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
      run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f + dx, 50f + dy, 0))
      run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50f + dx, 50f + dy, 0))
    }
    // A 60-pixel vertical drag must leave the long press alone. A 60-pixel sideways drag with 5
    // pixels of vertical movement must cancel it exactly once.
    drag(0f, 60f)
    assertEquals(0, cancels)
    drag(60f, 5f)
    assertEquals(1, cancels)
  }

  @Test
  fun removalQueueFlushesInOrderIncludingValuesEnqueuedDuringTheFlushAndClearDropsThem() {
    val queue = RemovalTransitionQueue<String>()
    val seen = mutableListOf<String>()
    queue.enqueue("a")
    queue.enqueue("b")
    // c is enqueued while a is being handled, and the same flush still delivers it after b.
    queue.flush { seen += it; if (it == "a") queue.enqueue("c") }
    assertEquals(listOf("a", "b", "c"), seen)
    queue.enqueue("d")
    // clear drops d, so the second flush delivers nothing and seen keeps its three items.
    queue.clear()
    queue.flush { seen += it }
    assertEquals(3, seen.size)
  }
}
