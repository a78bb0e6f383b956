// Stand-in for the BlurView library (eightbitlab.com.blurview), which no served registry has. It
// holds only what HeaderBlurView calls, and does the work for real: before its children it draws a
// blurred copy of the part of the source view that lies behind it, then the overlay colour.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class BlurView(context: Context) : FrameLayout(context) {
  private var source: ViewGroup? = null
  private var frameClear: Drawable? = null
  private var radius = 16f
  private var overlay = Color.TRANSPARENT
  private var drawingSource = false

  init {
    setWillNotDraw(false)
  }

  fun setupWith(source: ViewGroup): BlurView {
    this.source = source
    invalidate()
    return this
  }

  fun setFrameClearDrawable(drawable: Drawable?): BlurView = apply { frameClear = drawable }

  fun setBlurRadius(radius: Float): BlurView = apply {
    this.radius = radius
    invalidate()
  }

  fun setOverlayColor(color: Int): BlurView = apply {
    overlay = color
    invalidate()
  }

  override fun draw(canvas: Canvas) {
    // The source may contain this view: while it is copied, this view draws nothing.
    if (drawingSource) return
    val source = source
    if (source != null && width > 0 && height > 0) {
      val scale = SCALE
      val bitmap = Bitmap.createBitmap(
        (width / scale).roundToInt().coerceAtLeast(1),
        (height / scale).roundToInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
      )
      val copy = Canvas(bitmap)
      copy.scale(1 / scale, 1 / scale)
      frameClear?.apply { setBounds(0, 0, width, height) }?.draw(copy)
      val here = IntArray(2).also(::getLocationInWindow)
      val there = IntArray(2).also(source::getLocationInWindow)
      copy.translate((there[0] - here[0]).toFloat(), (there[1] - here[1]).toFloat())
      drawingSource = true
      try {
        source.draw(copy)
      } finally {
        drawingSource = false
      }
      val px = (radius * resources.displayMetrics.density / scale).roundToInt()
      boxBlur(bitmap, px)
      canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
      bitmap.recycle()
      canvas.drawColor(overlay)
    }
    super.draw(canvas)
  }

  private fun boxBlur(bitmap: Bitmap, radius: Int) {
    if (radius < 1) return
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    // Three box passes each way come close to a Gaussian blur.
    repeat(3) {
      blurLines(pixels, w, h, radius, 1, w)
      blurLines(pixels, h, w, radius, w, 1)
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
  }

  // Averages each run of `length` pixels, `step` apart, over a window of 2 * radius + 1.
  private fun blurLines(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
    val line = IntArray(length)
    for (l in 0 until lines) {
      val start = l * lineStep
      for (i in 0 until length) line[i] = pixels[start + i * step]
      for (i in 0 until length) {
        var a = 0
        var r = 0
        var g = 0
        var b = 0
        var n = 0
        for (j in (i - radius).coerceAtLeast(0)..(i + radius).coerceAtMost(length - 1)) {
          val c = line[j]
          a += c ushr 24
          r += (c shr 16) and 0xFF
          g += (c shr 8) and 0xFF
          b += c and 0xFF
          n++
        }
        pixels[start + i * step] = Color.argb(a / n, r / n, g / n, b / n)
      }
    }
  }

  private companion object {
    const val SCALE = 4f
  }
}
