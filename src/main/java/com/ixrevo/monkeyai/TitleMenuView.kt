/*
 * A React Native view that opens a floating action mode on long press, with items whose ids 1 and
 * 2 map to "copy" and "rename", and dispatches a TitleActionEvent carrying that action and
 * menuKey. Touches feed a GestureDetector whose long press calls performLongClick, which the init
 * listener handles. While the menu is open, the activity window callback is wrapped so any touch
 * closes it. The wrapper is removed when the mode is destroyed or the view detaches, and a key
 * change closes the mode. A touch down also clears focus and hides the soft keyboard.
 */
package com.ixrevo.monkeyai

import android.content.Context
import android.graphics.Rect
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.view.ReactViewGroup

internal class TitleMenuView(val reactContext: ThemedReactContext) : ReactViewGroup(reactContext) {
  var menuKey: String = ""
    set(value) {
      // Changing the key drops any pending long press and closes the open menu; assigning the same
      // value leaves both alone.
      if (field != value) {
        cancelTouch()
        titleActionMode?.finish()
      }
      field = value
    }

  private var titleActionMode: ActionMode? = null
  private var dismissalWindow: Window? = null
  private var previousWindowCallback: Window.Callback? = null
  private var dismissalCallback: Window.Callback? = null
  private val detector = GestureDetector(
    reactContext,
    object : GestureDetector.SimpleOnGestureListener() {
      // Returning true from onDown keeps the detector tracking the gesture, which onLongPress
      // needs to fire.
      override fun onDown(event: MotionEvent): Boolean = true

      override fun onLongPress(event: MotionEvent) {
        if (isAttachedToWindow && isShown) performLongClick()
      }
    }
  )

  init {
    setOnLongClickListener {
      // The key is captured when the menu opens and compared again at click time, so a click after
      // menuKey changed dispatches nothing, though the menu still closes.
      val key = menuKey
      titleActionMode?.finish()
      titleActionMode = startActionMode(object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
          menu.add(0, 1, 0, "复制").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
          menu.add(0, 2, 1, "修改标题").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
          return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
          val action = when (item.itemId) {
            1 -> "copy"
            2 -> "rename"
            else -> return false
          }
          if (menuKey == key) {
            UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)?.dispatchEvent(
              TitleActionEvent(UIManagerHelper.getSurfaceId(this@TitleMenuView), id, action, key)
            )
          }
          mode.finish()
          return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
          // The cleanup runs only when the destroyed mode is the one currently stored.
          if (titleActionMode == mode) {
            titleActionMode = null
            clearOutsideDismissal()
          }
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
          // Anchors the floating toolbar to the whole bounds of the view.
          outRect.set(0, 0, view.width, view.height)
        }
      }, ActionMode.TYPE_FLOATING)
      // startActionMode can return null; then no hook is installed and the listener returns false,
      // leaving the long click unconsumed.
      if (titleActionMode != null) installOutsideDismissal()
      titleActionMode != null
    }
  }

  // Wraps the activity window callback so a touch anywhere closes the floating menu.
  private fun installOutsideDismissal() {
    clearOutsideDismissal()
    val window = reactContext.currentActivity?.window ?: return
    val callback = window.callback ?: return
    val dismissalCallback = object : Window.Callback by callback {
      override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN ||
          event.actionMasked == MotionEvent.ACTION_OUTSIDE
        ) {
          titleActionMode?.finish()
        }
        // Every event still reaches the original callback, so the touch that closes the menu also
        // acts as usual.
        return callback.dispatchTouchEvent(event)
      }
    }
    dismissalWindow = window
    previousWindowCallback = callback
    this.dismissalCallback = dismissalCallback
    window.callback = dismissalCallback
  }

  private fun clearOutsideDismissal() {
    val window = dismissalWindow
    val callback = previousWindowCallback
    // The original callback is restored only if the wrapper is still the window's callback; a
    // callback set since then is left in place.
    if (window != null && callback != null && window.callback === dismissalCallback) {
      window.callback = callback
    }
    dismissalWindow = null
    previousWindowCallback = null
    dismissalCallback = null
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      reactContext.currentActivity?.currentFocus?.clearFocus()
      (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(windowToken, 0)
    }
    detector.onTouchEvent(event)
    // The detector's result is ignored; the return value comes from the superclass.
    return super.onTouchEvent(event)
  }

  private fun cancelTouch() {
    // A synthetic cancel resets the detector so a pending long press does not fire later.
    val cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
    detector.onTouchEvent(cancel)
    cancel.recycle()
  }

  override fun onDetachedFromWindow() {
    cancelTouch()
    titleActionMode?.finish()
    titleActionMode = null
    clearOutsideDismissal()
    super.onDetachedFromWindow()
  }
}
