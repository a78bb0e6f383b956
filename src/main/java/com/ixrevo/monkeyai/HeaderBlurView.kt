/*
 * Blurs a React Native view group found among its ancestors' subtrees and can fade that blur out
 * with an alpha gradient mask. A pre-draw listener binds the source after attach, and prop setters
 * or size changes rebuild the gradient, whose coordinates depend on height.
 */
package com.ixrevo.monkeyai

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.util.ReactFindViewUtil
import eightbitlab.com.blurview.BlurView

/**
 * Native header blur (Android).
 *
 * 行为：
 *   - 渲染的视图本身就是一层模糊玻璃；
 *   - `fade` 决定是否做 alpha 渐变，关闭则平铺模糊；
 *   - `blurRadius` 控制模糊强度（dp，内部会限定 0.1 ~ 25）；
 *   - `sourceNativeID` 是要被模糊的内容容器的 nativeID，默认 'header-blur-source'。
 *
 * 实现：
 *   extends [BlurView]；fade 通过 saveLayer + DST_IN 渐变 mask 实现。
 */
class HeaderBlurView(context: ThemedReactContext) : BlurView(context) {
  companion object {
    const val DEFAULT_BLUR_RADIUS = 12f
  }

  var sourceNativeID: String = "header-blur-source"
    set(value) {
      // Skipping an unchanged ID avoids dropping a bound source and searching again.
      if (field == value) return
      field = value
      // A changed ID drops the bound source and searches again before the next frame.
      source = null
      // Removing first keeps the listener from being registered twice; while detached,
      // onAttachedToWindow adds it later because source is now null.
      viewTreeObserver.removeOnPreDrawListener(bindSource)
      if (isAttachedToWindow) viewTreeObserver.addOnPreDrawListener(bindSource)
    }

  var fade: Boolean = true
    set(value) {
      field = value
      invalidate()
    }

  /** 渐变生效方向：true 从顶部起生效，false 从底部起生效。 */
  var fadeFromTop: Boolean = false
    set(value) {
      field = value
      rebuildMask()
      invalidate()
    }

  /** 从渐变起点（顶部或底部）拉到模糊退出的距离（dp）。 */
  var fadeHeightDp: Float = 64f
    set(value) {
      field = value
      rebuildMask()
      invalidate()
    }

  /** 模糊半径（dp），限定在 [0.1, 25]。 */
  var blurRadiusDp: Float = DEFAULT_BLUR_RADIUS
    set(value) {
      val clamped = value.coerceIn(0.1f, 25f)
      // The comparison uses the clamped value, so setting 30 and then 40 gives 25 both times and
      // the second call changes nothing.
      if (field == clamped) return
      field = clamped
      setBlurRadius(clamped)
      invalidate()
    }

  private var source: ViewGroup? = null
  private val maskPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

  // 绘制前通过 nativeID 找到要模糊的视图。视图树里 RN 包装层级不固定，
  // 这里用最简单的兜底——持续在父层级向上找带指定 nativeID 的视图。
  private val bindSource = object : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
      // Starting from the parent, each ancestor's whole subtree is searched, so a match under the
      // nearest ancestor wins.
      var current: View? = (parent as? View)
      while (current != null) {
        val hit = ReactFindViewUtil.findView(current, sourceNativeID) as? ViewGroup
        if (hit != null) {
          source = hit
          setupWith(hit)
            .setFrameClearDrawable(null)
            .setBlurRadius(blurRadiusDp)
            .setOverlayColor(Color.TRANSPARENT)
          // The listener stays registered until a match is found, so the search repeats before
          // every frame until the source view exists.
          viewTreeObserver.removeOnPreDrawListener(this)
          break
        }
        current = current.parent as? View
      }
      return true
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // A source kept from an earlier attach is not searched for again.
    if (source == null) {
      viewTreeObserver.addOnPreDrawListener(bindSource)
    }
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnPreDrawListener(bindSource)
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rebuildMask()
  }

  private fun rebuildMask() {
    val fadePx = fadeHeightDp * resources.displayMetrics.density
    val viewHeight = height.toFloat()
    // Example: 64 dp at density 2 is 128 px; in a 100 px view both directions give effectY 0 and
    // clearY 100, because the bottom start clamps to 0 and the top end is capped at the height.
    val effectY = if (fadeFromTop) 0f else (viewHeight - fadePx).coerceAtLeast(0f)
    val clearY = if (fadeFromTop) fadePx.coerceAtMost(viewHeight) else viewHeight
    maskPaint.shader =
      LinearGradient(
        0f,
        effectY,
        0f,
        clearY,
        if (fadeFromTop) {
          intArrayOf(
            0x00000000,
            0x14000000,
            0x80000000.toInt(),
            0xEB000000.toInt(),
            0xFF000000.toInt(),
          )
        } else {
          intArrayOf(
            0xFF000000.toInt(),
            0xEB000000.toInt(),
            0x80000000.toInt(),
            0x14000000,
            0x00000000,
          )
        },
        floatArrayOf(0f, 0.2f, 0.5f, 0.8f, 1f),
        Shader.TileMode.CLAMP,
      )
  }

  override fun draw(canvas: Canvas) {
    if (!fade) {
      super.draw(canvas)
      return
    }
    // DST_IN scales the layer's alpha by the mask's alpha; without the offscreen layer it would
    // also erase what was already drawn beneath this view.
    val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
    super.draw(canvas)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
    canvas.restoreToCount(save)
  }
}
