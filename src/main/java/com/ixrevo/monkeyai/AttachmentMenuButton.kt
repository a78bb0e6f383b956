/*
 * Implements a native button that opens a popup menu with a file row and an image row when tapped.
 * The popup is positioned next to the button, and its two rows report their source to React
 * through a PickSourceEvent. Labels and colors are plain fields that are set from outside and read
 * only when the menu opens, so a change shows up the next time the menu appears. The popup field
 * holds the open window and is cleared when the window is dismissed.
 */
package com.ixrevo.monkeyai

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.transition.Fade
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.max

class AttachmentMenuButton(val react: ThemedReactContext) : Button(react) {
  /**
   * The color fields are hex strings parsed by color(); an unparseable value renders as black.
   */
  var fileLabel = ""
  var imageLabel = ""
  var surfaceColor = "#1e1e1e"
  var textColor = "#ededed"
  var accentColor = "#ededed"
  private var popup: PopupWindow? = null

  init {
    background = null
    setOnClickListener { showMenu() }
  }
  /**
   * Truncates toward zero; at density 2.75, dp(6) is 16.5, which becomes 16.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
  private fun color(value: String) = try {
    Color.parseColor(value)
  } catch (_: Throwable) {
    Color.BLACK
  }

  private fun showMenu() {
    val surface = color(surfaceColor)
    val textTint = color(textColor)
    val accent = color(accentColor)
    val menu = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(6), dp(6), dp(6), dp(6))
      background = GradientDrawable().apply {
        cornerRadius = dp(18).toFloat()
        setColor(surface)
        setStroke(dp(1), alpha(textTint, 26))
      }
    }
    fun row(label: String, icon: Int, source: String): LinearLayout {
      return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumWidth = dp(184)
        setPadding(dp(12), 0, dp(16), 0)
        background = RippleDrawable(ColorStateList.valueOf(alpha(accent, 36)), null, GradientDrawable().apply {
          cornerRadius = dp(12).toFloat()
        })
        addView(ImageView(context).apply {
          setImageResource(icon)
          setColorFilter(accent, PorterDuff.Mode.SRC_IN)
          layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
        })
        addView(TextView(context).apply {
          text = label
          setTextColor(textTint)
          textSize = 15f
          includeFontPadding = false
          setPadding(dp(12), 0, 0, 0)
          maxWidth = dp(220)
          setSingleLine(true)
          ellipsize = TextUtils.TruncateAt.END
        })
        // Returning false leaves the event unconsumed, so the row's click listener still fires
        // after the press-scale animation.
        setOnTouchListener { view, event ->
          when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
              view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
              view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
          }
          false
        }
        setOnHoverListener { view, event ->
          when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER ->
              view.foreground = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(alpha(accent, 18))
              }
            MotionEvent.ACTION_HOVER_EXIT ->
              view.foreground = null
          }
          false
        }
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          dp(46)
        )
        setOnClickListener { choose(source) }
      }
    }
    menu.addView(row(fileLabel, R.drawable.ic_attachment_file, "file"))
    menu.addView(row(imageLabel, R.drawable.ic_attachment_image, "image"))
    // Measures the menu with at most the screen width and unlimited height, so the popup can be
    // sized to its content before it is shown.
    menu.measure(
      View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val width = menu.measuredWidth
    val height = menu.measuredHeight
    val location = IntArray(2)
    getLocationOnScreen(location)
    val screenWidth = resources.displayMetrics.widthPixels
    val margin = dp(8)
    // Clamps x within margins. With margin 8, a screen 1080 wide and a menu 400 wide, the upper
    // bound is 672, so a button at x 900 puts the menu at 672. If the menu is wider than the
    // screen, max keeps the upper bound at margin, so coerceIn never gets min above max.
    val x = location[0].coerceIn(margin, max(margin, screenWidth - width - margin))
    val above = location[1] - height - dp(8)
    // Places the menu above the button when it clears the top margin; otherwise it goes 8dp below
    // the button's bottom edge.
    val y = if (above > margin) above else location[1] + this.height + dp(8)
    // A focusable popup with outside touch enabled closes when the user taps elsewhere, and the
    // dismiss listener then clears the reference.
    popup = PopupWindow(menu, width, height, true).apply {
      isOutsideTouchable = true
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      elevation = dp(10).toFloat()
      setOnDismissListener { popup = null }
      enterTransition = Fade().apply { duration = 120 }
      exitTransition = Fade().apply { duration = 90 }
    }
    menu.apply {
      pivotX = 0f
      // Here height is the measured local value, so scaling grows from the bottom-left corner,
      // which matches the default placement above the button.
      pivotY = height.toFloat()
      alpha = 0f
      scaleX = 0.92f
      scaleY = 0.92f
    }
    popup?.showAtLocation(this, Gravity.TOP or Gravity.START, x, y)
    menu.animate()
      .alpha(1f)
      .scaleX(1f)
      .scaleY(1f)
      .setDuration(160)
      .setInterpolator(DecelerateInterpolator())
      .start()
  }

  private fun choose(source: String) {
    // Close the menu and report the chosen source after a short delay.
    postDelayed({
      popup?.dismiss()
      // The inner post runs after the dismiss; the attach check stops an event from being sent for
      // a view already removed from the window.
      post {
        if (!isAttachedToWindow) return@post
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(react, id)
        dispatcher?.dispatchEvent(
          PickSourceEvent(UIManagerHelper.getSurfaceId(this), id, source))
      }
    }, 90L)
  }

  override fun onDetachedFromWindow() {
    // Dismisses any open popup so it does not outlive the button.
    popup?.dismiss()
    super.onDetachedFromWindow()
  }

  /**
   * Replaces the alpha byte, since and binds before or here; for example, 0xFFEDEDED with value 26
   * becomes 0x1AEDEDED.
   */
  private fun alpha(color: Int, value: Int) = color and 0x00ffffff or (value shl 24)
}
