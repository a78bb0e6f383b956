/*
 * Starts the app once and checks that MainActivity reaches RESUMED with the single MonkeyAI
 * surface registered. It also checks that the React host context returns every listed native
 * module under its own name and every listed view manager.
 */
package com.ixrevo.monkeyai

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startResumesMainActivityAndTheHostHandsOutEveryModuleAndView() {
    val run = AppRun()
    assertEquals(Lifecycle.State.RESUMED, run.activity.lifecycle.currentState)
    assertEquals(listOf("MonkeyAI"), run.host.surfaces)
    assertSame(run.activity, run.host.context.currentActivity)
    val modules = listOf(
      "MonkeySystemBars", "MonkeyFileTransfer", "MonkeyCrashLogs", "MonkeyAppLogs", "MonkeyAppUpdate",
      "MonkeyHaptics", "MonkeyDeviceInfo", "NativePageTrial", "MonkeyQrScanner", "MonkeyTls", "Networking",
    )
    // A missing module yields null, which fails the comparison with its name.
    for (name in modules) assertEquals(name, run.host.context.getNativeModule(name)?.name)
    for (name in listOf("MonkeyHeaderBlur", "MonkeyPageHost", "MonkeyAttachmentMenu", "MonkeyTitleMenu")) {
      assertNotNull(name, run.host.context.getViewManager(name))
    }
  }
}
