/*
 * Checks three custom view managers with native graphics turned on. The header blur clamps and
 * defaults its props, then draws its tagged source blurred and fading toward the bottom. The title
 * menu opens an action mode on long press, emits rename for the key it was opened with, and closes
 * on a key change or an outside touch. The attachment button opens a popup of two labelled rows
 * and reports the chosen source. Events reach the tests through viewEvents on the host context.
 */
package com.ixrevo.monkeyai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
  private val run = AppRun()
  /**
   * A getter, so each read sees events sent since the last one.
   */
  private val events get() = run.host.context.viewEvents

  private fun show(view: android.view.View) {
    run.activity.addContentView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun headerBlurPropsReachTheViewAndItBlursItsSourceThroughTheFade() {
    val (manager, blur) = run.view<HeaderBlurView>("MonkeyHeaderBlur")
    // A radius of 40 is clamped to 25, and a negative fade height falls back to 64.
    manager.props(blur, "fade", false, "blurRadius", 40.0, "sourceNativeID", "custom", "fadeFromTop", true, "fadeHeight", -1.0)
    assertEquals(listOf(false, 25f, "custom", true, 64f), listOf(blur.fade, blur.blurRadiusDp, blur.sourceNativeID, blur.fadeFromTop, blur.fadeHeightDp))
    // A zero radius becomes 0.1, and a null source id reverts to header-blur-source.
    manager.props(blur, "blurRadius", 0.0, "sourceNativeID", null, "fade", true, "fadeFromTop", false)
    assertEquals(0.1f to "header-blur-source", blur.blurRadiusDp to blur.sourceNativeID)
    val source = FrameLayout(run.activity).apply {
      setBackgroundColor(Color.RED)
      // The blur finds its source by this native id tag.
      setTag(com.facebook.react.R.id.view_tag_native_id, "header-blur-source")
    }
    show(FrameLayout(run.activity).apply {
      addView(source)
      addView(blur, LayoutParams(LayoutParams.MATCH_PARENT, 400))
    })
    // The blur captures its source on pre-draw, so this dispatch must come before drawing.
    blur.viewTreeObserver.dispatchOnPreDraw()
    val bitmap = Bitmap.createBitmap(blur.width, blur.height, Bitmap.Config.ARGB_8888)
    blur.draw(Canvas(bitmap))
    val top = bitmap.getPixel(blur.width / 2, 2)
    // Near the top, the blurred red source shows through almost fully opaque.
    assertTrue(Color.alpha(top) > 200 && Color.red(top) > 200 && Color.blue(top) < 50)
    // The bottom row has faded almost to transparent.
    assertTrue(Color.alpha(bitmap.getPixel(blur.width / 2, blur.height - 1)) < 20)
  }

  private fun openTitleMenu(title: TitleMenuView): ActionMode {
    val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0)
    title.dispatchTouchEvent(down)
    // Moving the clock past the long-press timeout fires the long press that opens the menu.
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
    return modeOf(title)!!
  }

  private fun modeOf(title: TitleMenuView) =
    TitleMenuView::class.java.getDeclaredField("titleActionMode").apply { isAccessible = true }.get(title) as ActionMode?

  @Test
  fun titleMenuLongPressOffersCopyAndRenameForTheKeyItWasOpenedFor() {
    val (manager, title) = run.view<TitleMenuView>("MonkeyTitleMenu", tag = 4)
    manager.props(title, "menuKey", "chat-1")
    show(title)
    val mode = openTitleMenu(title)
    // The menu must offer exactly these two titles, in this order.
    assertEquals(listOf("复制", "修改标题"), (0 until mode.menu.size()).map { mode.menu.getItem(it).title.toString() })
    // Item id 2 is the rename action; the event carries the key set before the menu opened.
    mode.menu.performIdentifierAction(2, 0)
    val event = events.single()
    assertEquals(4 to "topTitleAction", event.viewTag to event.name)
    assertEquals("rename" to "chat-1", event.data!!.getString("action") to event.data!!.getString("key"))
    assertEquals(mapOf("registrationName" to "onTitleAction"), manager.exportedCustomDirectEventTypeConstants!!["topTitleAction"])

    val stale = openTitleMenu(title)
    manager.props(title, "menuKey", "chat-2")
    // Changing the key closes any open menu.
    assertNull(modeOf(title))
    // Acting on the stale menu afterwards sends nothing.
    stale.menu.performIdentifierAction(1, 0)
    assertEquals(1, events.size)

    val window = run.activity.window
    val callback = window.callback
    openTitleMenu(title)
    // While the menu is open, the window callback is wrapped.
    assertFalse(window.callback === callback)
    // A touch outside the title restores the original callback and sends no event.
    window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
    assertSame(callback, window.callback)
    assertEquals(1, events.size)
  }

  @Test
  fun attachmentMenuOpensTwoLabelledRowsAndReportsTheChosenSource() {
    val (manager, button) = run.view<AttachmentMenuButton>("MonkeyAttachmentMenu", tag = 6)
    // The invalid surface colour does not stop the other props from applying.
    manager.props(button, "fileLabel", "文件", "imageLabel", "图片", "textColor", "#ff0000", "surfaceColor", "nonsense")
    show(button)
    button.performClick()
    val popup = shadowOf(run.app).latestPopupWindow
    assertTrue(popup.isShowing)
    val rows = popup.contentView as LinearLayout
    // Each row's second child is its label.
    val labels = (0..1).map { (rows.getChildAt(it) as LinearLayout).getChildAt(1) as TextView }
    assertEquals(listOf("文件", "图片"), labels.map { it.text.toString() })
    assertEquals(Color.RED, labels[0].currentTextColor)
    rows.getChildAt(1).performClick()
    // 200 ms lets the popup's dismissal finish.
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    assertFalse(popup.isShowing)
    val event = events.single()
    // The second row reports the image source, addressed to the view's tag 6.
    assertEquals(listOf(6, "topPickSource", "image"), listOf(event.viewTag, event.name, event.data!!.getString("source")))
    assertEquals(mapOf("registrationName" to "onPickSource"), manager.exportedCustomDirectEventTypeConstants!!["topPickSource"])
  }
}
