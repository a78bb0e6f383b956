package com.ixrevo.monkeyai

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ThemedReactContext

import org.json.JSONObject

// Requests may arrive before the host is attached or before a FragmentActivity exists, so the
// latest one is stored and reconciled from a posted runnable. If the fragment manager has
// already saved its state, reconciling is retried shortly after.
@SuppressLint("ViewConstructor")
class NativePageHost(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
  private data class Page(val key: String, val name: String, val fragment: NativePageFragment)

  private var disposed = false
  /**
   * Container ids come from a counter shared by all hosts, so each host's containers get distinct
   * ids. The fragment manager finds a container by id.
   */
  private val pageContainer = FrameLayout(reactContext).apply { id = nextContainerId++ }
  private val sheetContainer = FrameLayout(reactContext).apply { id = nextContainerId++ }
  // Sheets and their scrim live in an overlay attached to the Activity's decor view, above the
  // page stack.
  private val sheetOverlay = FrameLayout(reactContext)
  /**
   * Consumes every touch so the pages under the scrim get none. The dismiss event is sent only on
   * ACTION_UP, once per tap.
   */
  private val scrim: View = object : View(reactContext) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
      if (event.actionMasked == MotionEvent.ACTION_UP) {
        reactContext.reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("MonkeyNativeSheetDismiss", null)
      }
      return true
    }
  }.apply {
    setBackgroundColor(0x99000000.toInt())
    alpha = 0f
    visibility = GONE
    isClickable = true
  }
  private val pages = mutableListOf<Page>()
  private var pending: String? = null

  private fun showScrim() {
    scrim.visibility = VISIBLE
    scrim.animate().cancel()
    scrim.animate().alpha(1f).setDuration(200).start()
  }

  private fun hideScrim() {
    scrim.animate().cancel()
    scrim.animate().alpha(0f).setDuration(180).withEndAction {
      // Hides only if the scrim is still fully transparent, so a showScrim that started meanwhile
      // is not undone.
      if (scrim.alpha == 0f) scrim.visibility = GONE
    }.start()
  }

  init {
    addView(pageContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    sheetOverlay.addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    sheetOverlay.addView(
      sheetContainer,
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // React Native does not measure natively added children, so the page container is sized to
    // fill the host here.
    val w = right - left
    val h = bottom - top
    pageContainer.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
    )
    pageContainer.layout(0, 0, w, h)
  }

  private fun attachSheetOverlay(activity: FragmentActivity) {
    val decor = activity.window.decorView as ViewGroup
    // A view can have only one parent, so the overlay is first detached from any earlier decor
    // view.
    if (sheetOverlay.parent === decor) return
    (sheetOverlay.parent as? ViewGroup)?.removeView(sheetOverlay)
    decor.addView(sheetOverlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    ViewCompat.requestApplyInsets(sheetOverlay)
  }

  override fun requestLayout() {
    super.requestLayout()
    // React Native swallows layout requests from native children; measure and lay out again on
    // the next tick using the current bounds.
    post {
      // Skipped until the host has a size, since measuring at zero would collapse the children.
      if (width > 0 && height > 0) {
        measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        layout(left, top, right, bottom)
      }
    }
  }

  fun request(value: String) {
    pending = value
    post { reconcile() }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    post { reconcile() }
  }

  private fun reconcile() {
    if (!isAttachedToWindow || disposed) return
    val json = pending ?: return
    val activity = reactContext.currentActivity as? FragmentActivity ?: return
    attachSheetOverlay(activity)
    val fm = activity.supportFragmentManager
    // pending is kept until the state-saved check passes, so the delayed retry still finds the
    // request.
    if (fm.isStateSaved) {
      postDelayed({ reconcile() }, 100)
      return
    }
    pending = null

    // JSONObject and getString throw on malformed JSON or a missing key or name. By this point
    // pending is cleared, so such a request is not retried.
    val request = JSONObject(json)
    val key = request.getString("key")
    val name = request.getString("name")
    val top = pages.lastOrNull()
    // Asking again for the page already on top does nothing.
    if (top?.key == key) return

    // Reset: tear down the whole stack and start over with this page.
    val reset = top == null || top.name == "boot" || request.optBoolean("reset")
    val indexInStack = pages.indexOfLast { it.key == key }
    // Navigating to a page already in the stack pops back to it.
    val pop = !reset && indexInStack >= 0
    val sheet = name == "sheet"

    fm.beginTransaction().apply {
      setReorderingAllowed(true)
      // No animation for resets, sheet replacements or reduced motion; switching between the
      // tab pages fades.
      val fromSheet = top?.name == "sheet"
      val tabSwitch = top?.name in TAB_PAGES && name in TAB_PAGES
      // Opening a sheet and popping back from one both use the sheet animation.
      val returningFromSheet = pop && fromSheet
      val animateEntry = !reset && !pop && !request.optBoolean("reduced") && !tabSwitch && !sheet
      // A sheet replacing a sheet swaps them without animation, and the page under them stays
      // shown.
      val dismissSheet = sheet && top?.name == "sheet"
      if (!reset && !dismissSheet && !request.optBoolean("reduced")) {
        when {
          returningFromSheet || sheet -> setCustomAnimations(R.anim.sheet_enter, R.anim.sheet_exit)
          tabSwitch -> setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
          pop -> setCustomAnimations(R.anim.page_pop_enter, R.anim.page_pop_exit)
          else -> setCustomAnimations(R.anim.page_enter, R.anim.page_exit)
        }
      }
      if (reset) {
        pages.forEach { remove(it.fragment) }
        pages.clear()
        hideScrim()
      } else if (pop) {
        // Removes every page above the target. A pop never adds a new fragment and commits early.
        while (pages.size - 1 > indexInStack) {
          remove(pages.removeAt(pages.size - 1).fragment)
        }
        val target = pages.last().fragment
        target.showInstantly()
        show(target)
        if (pages.last().name == "sheet") showScrim() else if (fromSheet) hideScrim()
        commit()
        return
      } else if (dismissSheet) {
        remove(pages.removeAt(pages.size - 1).fragment)
      } else if (!sheet) {
        // Sheets open over the current page, so that page is hidden only for a normal push. A
        // sheet hidden this way takes its scrim with it.
        top?.let { hide(it.fragment) }
        if (top?.name == "sheet") hideScrim()
      }

      val fragment = NativePageFragment()
      fragment.arguments = Bundle().apply {
        putString("pageKey", key)
        putBoolean("animatedEntry", animateEntry)
        putBoolean("sheet", sheet)
        request.optString("background").takeIf(String::isNotEmpty)?.let {
          putString("background", it)
        }
      }
      pages += Page(key, name, fragment)
      val container = if (sheet) sheetContainer else pageContainer
      // The tag holds both the key and the container id, so pages with the same key in different
      // hosts get different tags.
      add(container.id, fragment, "monkey-page-$key-${container.id}")
      commit()
      // The scrim appears together with the sheet's entry animation.
      if (sheet) showScrim()
    }
  }

  fun dispose() {
    disposed = true
    scrim.animate().cancel()
    (sheetOverlay.parent as? ViewGroup)?.removeView(sheetOverlay)
    val activity = reactContext.currentActivity as? FragmentActivity ?: return
    // commitAllowingStateLoss is used because disposal can happen after the activity has saved its
    // state.
    if (activity.supportFragmentManager.isDestroyed) return
    activity.supportFragmentManager.beginTransaction().apply {
      pages.forEach { remove(it.fragment) }
    }.also {
      pages.clear()
    }.commitAllowingStateLoss()
  }

  companion object {
    // Moving between these pages is a tab switch rather than a push.
    private val TAB_PAGES = setOf("tasks", "projects")
    /**
     * Each host takes two ids. For example, the first host gets 0x00f00000 and 0x00f00001, and the
     * next host gets 0x00f00002 and 0x00f00003.
     */
    private var nextContainerId = 0x00f0_0000
  }
}
