/*
 * Drives the native page host view through its props and checks the page fragments it keeps in the
 * activity's fragment manager. It also covers sheets placed in an overlay on the decor view,
 * readiness reported through the NativePageTrial module, and keyboard padding. Each request is a
 * JSON string set as the request prop, after which the main looper is drained so fragment
 * transactions commit. pages() reads back every page fragment by its pageKey argument, together
 * with whether it is hidden beneath the top page.
 */
package com.ixrevo.monkeyai

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NativePagesTest {
  private val run = AppRun()
  /**
   * A pair of the view manager and the host view it created.
   */
  private val pair = run.view<NativePageHost>("MonkeyPageHost")
  private val host = pair.second
  /**
   * Fetched as a plain NativeModule; its methods are reached by reflection in ready and in the
   * painting step.
   */
  private val trial = run.module<com.facebook.react.bridge.NativeModule>("NativePageTrial")

  private fun attach() {
    // The host applies requests only once it is attached, as the test before attach shows.
    run.activity.addContentView(host, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    ShadowLooper.idleMainLooper()
  }

  private fun go(key: String, name: String = key, extra: String = "") {
    // extra is pasted raw into the JSON, so it must begin with a comma.
    pair.first.props(host, "request", """{"key":"$key","name":"$name"$extra}""")
    ShadowLooper.idleMainLooper()
  }

  private fun pages() = run.activity.supportFragmentManager.fragments.filterIsInstance<NativePageFragment>()
    .associate { it.requireArguments().getString("pageKey") to it.isHidden }

  /**
   * Calls isPageReady by reflection and blocks until its promise settles with a Boolean.
   */
  private fun ready(key: String) =
    TestPromise().also { trial.javaClass.getMethod("isPageReady", String::class.java, com.facebook.react.bridge.Promise::class.java).invoke(trial, key, it) }.await()

  @Test
  fun requestsResetPushPopSwitchTabsAndIgnoreTheTopKey() {
    attach()
    go("boot")
    go("home", "tasks")
    // The tasks request replaces everything below it, so the boot page is gone.
    assertEquals(mapOf("home" to false), pages())
    go("p1", "projects", ""","reduced":false""")
    go("chat")
    // Projects and chat are pushed on top; the pages under the top stay but are hidden.
    assertEquals(mapOf("home" to true, "p1" to true, "chat" to false), pages())
    go("home", "tasks")
    // Going back to home pops the pages above it.
    assertEquals(mapOf("home" to false), pages())
    val before = run.activity.supportFragmentManager.fragments
    go("home", "tasks")
    // A request for the key already on top changes nothing, not even the fragment list.
    assertEquals(before, run.activity.supportFragmentManager.fragments)
    // reset:true clears the stack even for a page type that would normally be pushed.
    go("x", "chat", ""","reset":true""")
    assertEquals(mapOf("x" to false), pages())
  }

  @Test
  fun aSheetOpensOverThePageInTheDecorOverlayAndItsScrimReportsEachTap() {
    attach()
    go("home", "tasks")
    go("s1", "sheet")
    go("s2", "sheet")
    // The second sheet replaces the first, while home stays visible beneath it.
    assertEquals(mapOf("home" to false, "s2" to false), pages())
    val sheetView = run.activity.supportFragmentManager.fragments.last().requireView()
    // The sheet's view sits two levels inside the overlay, which is attached straight to the decor
    // view.
    val overlay = (sheetView.parent as View).parent as ViewGroup
    assertSame(run.activity.window.decorView, overlay.parent)
    val scrim = overlay.getChildAt(0)
    assertEquals(View.VISIBLE, scrim.visibility)
    // Each full tap on the scrim sends its own dismiss event; the scrim leaves closing the sheet
    // to the JavaScript side.
    repeat(2) {
      scrim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
      scrim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }
    assertEquals(2, run.host.context.deviceEvents.count { it.first == "MonkeyNativeSheetDismiss" })
    go("chat")
    // 300 ms lets the closing animation finish before the scrim is checked.
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    assertEquals(View.GONE, scrim.visibility)
    go("s2", "sheet")
    assertEquals(View.VISIBLE, scrim.visibility)
  }

  @Test
  fun aRequestSentBeforeAttachIsAppliedOnAttachAndDropRemovesEverything() {
    // Before attach, the request is held and no fragment exists yet.
    go("home", "tasks")
    assertTrue(pages().isEmpty())
    attach()
    go("s1", "sheet")
    assertEquals(setOf("home", "s1"), pages().keys)
    val overlay = (run.activity.supportFragmentManager.fragments.last().requireView().parent as View).parent as View
    // The background prop is parsed as a colour string and applied as a ColorDrawable.
    pair.first.props(host, "background", "#336699")
    assertEquals(Color.parseColor("#336699"), (host.background as ColorDrawable).color)
    // Dropping the view removes every page and detaches the overlay from the window.
    pair.first.onDropViewInstance(host)
    ShadowLooper.idleMainLooper()
    assertTrue(pages().isEmpty())
    assertNull(overlay.parent)
  }

  @Test
  fun pagesReportReadinessAfterTheirEnterAnimationAndRevealOnPaint() {
    attach()
    go("home", "tasks")
    // The first page reports ready at once and also sends MonkeyNativePageReady with its key.
    assertEquals(true, ready("home"))
    assertTrue(run.host.context.deviceEvents.any { it == "MonkeyNativePageReady" to "home" })
    // Frames come only as the clock moves, so the enter animation takes its time.
    ShadowChoreographer.setPaused(true)
    go("chat")
    assertEquals(false, ready("chat"))
    // 25 steps of 16 ms advance the clock by 400 ms, enough for the enter animation to end.
    repeat(25) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    assertEquals(true, ready("chat"))
    go("x", "chat", ""","reset":true""")
    val content = (run.activity.supportFragmentManager.fragments.last().requireView() as ViewGroup).getChildAt(0)
    // pagePainted tells the host the new page has drawn, and the page's content is then revealed
    // within 60 ms.
    trial.javaClass.getMethod("pagePainted", String::class.java).invoke(trial, "x")
    ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS)
    assertTrue(content.alpha > 0f)
    // The reset removed home, so it is no longer reported as ready.
    assertEquals(false, ready("home"))
  }

  @Test
  fun theKeyboardPadsTheContainerByWhatItCoversLessAReservedNavigationBar() {
    attach()
    go("home", "tasks")
    val container = run.activity.supportFragmentManager.fragments.last().requireView() as NativePageContainer
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 200))
      .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build()
    ViewCompat.dispatchApplyWindowInsets(container, insets)
    // The keyboard's 200 minus the navigation bar's 30 leaves 170 of bottom padding.
    assertEquals(170, container.paddingBottom)
    // The first three arguments give 300 here; lowering the fourth to 40 caps the result at 40,
    // and lowering the second to 1400 drops it to 0.
    assertEquals(300, remainingImeInset(500, 1800, 2000, 1000))
    assertEquals(40, remainingImeInset(500, 1800, 2000, 40))
    assertEquals(0, remainingImeInset(500, 1400, 2000, 1000))
    // 300 less 48 gives 252, while 30 less 48 does not go below 0.
    assertEquals(252, imePagePadding(300, 48))
    assertEquals(0, imePagePadding(30, 48))
  }
}
