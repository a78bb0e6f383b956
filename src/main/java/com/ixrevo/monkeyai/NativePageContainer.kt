/*
 * A `FrameLayout` that sets its own bottom padding from the keyboard inset and, optionally, the
 * navigation bar inset. It gets insets from three places. While no IME animation is running, the
 * normal inset listener supplies them. During an IME animation, each progress frame supplies them.
 * When the last animation ends, the root insets are read again. `applyInsets` stores `imeBottom`
 * and `navigationBottom`, and `updatePadding` turns those values into padding. It measures this
 * view's on-screen bottom against the window bottom. Layout changes also re-run `updatePadding`,
 * because the view can move without any new insets arriving.
 */
package com.ixrevo.monkeyai

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

class NativePageContainer(
  context: Context,
  private val reserveNavigationInset: Boolean = false,
) : FrameLayout(context) {
  /**
   * Holds IME animations that are in flight. While this set is non-empty, ordinary inset
   * dispatches are ignored so that `onProgress` alone drives the padding.
   */
  private val animations = linkedSetOf<WindowInsetsAnimationCompat>()
  /**
   * These are reused buffers, so layout passes don't allocate.
   */
  private val location = IntArray(2)
  private val visibleFrame = Rect()
  private var imeBottom = 0
  private var navigationBottom = 0

  init {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
      if (animations.isEmpty()) applyInsets(insets)
      insets
    }
    ViewCompat.setWindowInsetsAnimationCallback(
      this,
      object : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
        override fun onPrepare(animation: WindowInsetsAnimationCompat) {
          // Only animations that include the IME are tracked. Other inset animations never block
          // the listener.
          if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) animations.add(animation)
        }

        override fun onProgress(insets: WindowInsetsCompat, runningAnimations: List<WindowInsetsAnimationCompat>) =
          insets.also(::applyInsets)

        override fun onEnd(animation: WindowInsetsAnimationCompat) {
          animations.remove(animation)
          // Listener dispatches were skipped during the animation, so the final root insets are
          // applied once the last IME animation finishes.
          if (animations.isEmpty()) ViewCompat.getRootWindowInsets(this@NativePageContainer)?.let(::applyInsets)
        }
      },
    )
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updatePadding() }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    ViewCompat.getRootWindowInsets(this)?.let(::applyInsets)
    // Current root insets are applied right away. A fresh dispatch is also requested, so the
    // values are refreshed after attach.
    ViewCompat.requestApplyInsets(this)
  }

  override fun onDetachedFromWindow() {
    // Clearing the set means an animation still in flight at detach cannot leave the listener
    // blocked after a later attach.
    animations.clear()
    super.onDetachedFromWindow()
  }

  private fun applyInsets(insets: WindowInsetsCompat) {
    imeBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) insets.getInsets(WindowInsetsCompat.Type.ime()).bottom else 0
    // Sheets pass `false`, so for them `navigationBottom` stays 0 and only the keyboard affects
    // the padding.
    navigationBottom = if (reserveNavigationInset) {
      insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
    } else {
      0
    }
    updatePadding()
  }

  private fun updatePadding() {
    // The screen position is meaningless until the view is attached and measured. The layout
    // listener calls this again once height is positive.
    if (!isAttachedToWindow || height <= 0) return
    getLocationOnScreen(location)
    // Example: if the view's top is at y=200 and its height is 1800, then `screenBottom` is 2000.
    val screenBottom = location[1] + height
    // From API R onward, the window bounds supply the bottom edge. Older versions use the visible
    // display frame plus `imeBottom`.
    val windowBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      context.getSystemService(WindowManager::class.java).currentWindowMetrics.bounds.bottom
    } else {
      getWindowVisibleDisplayFrame(visibleFrame)
      visibleFrame.bottom + imeBottom
    }
    // The padding is derived from the IME inset, this view's screen bottom, the window bottom and
    // the view's height, then combined with the reserved navigation inset.
    val paddingBottom = imePagePadding(
      remainingImeInset(imeBottom, screenBottom, windowBottom, height),
      navigationBottom,
    )
    // `setPadding` triggers another layout, which fires the layout listener again. This equality
    // check stops that from repeating once the value has settled.
    if (this.paddingBottom != paddingBottom) setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
  }
}
