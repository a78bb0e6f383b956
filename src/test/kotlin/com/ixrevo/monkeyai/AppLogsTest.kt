/*
 * Exercises the app-log module in an app started by Robolectric. Each test reads the current run
 * log, one JSON object per line, through AppRun and checks what the module wrote there or in the
 * log folder. The tests cover the start record and sharing, naming the previous exit after a
 * restart, the per-file size cap, the file-count cap, and records for memory, network and thermal
 * changes.
 */
package com.ixrevo.monkeyai

import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.net.ConnectivityManager
import android.os.PowerManager
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLogsTest {
  private val run = AppRun()
  private val logs = run.module<AppLogsModule>("MonkeyAppLogs")

  /**
   * Keeps the records whose event field equals name. A record without the field gives an empty
   * string, which never matches a real event name.
   */
  private fun events(name: String) = run.runLog().filter { it.optString("event") == name }

  @Test
  fun startWritesAppStartToTheCurrentFileAndShareZipsIt() {
    // single() fails unless exactly one app.start was written. With no exit recorded yet, the test
    // expects last_exit to be first_run.
    val start = events("app.start").single()
    assertEquals("first_run", start.getString("last_exit"))
    assertEquals(logs.constants["launchId"], start.getString("launch_id"))
    assertTrue(logs.append("""{"event":"js.line"}"""))
    val name = logs.currentFile()
    TestPromise().also { logs.share(name, it) }.await()
    val uri = run.sharedStream()
    // The shared URI must come from the app-log provider, and its content must be a zip whose
    // first entry, app.log, holds the appended line.
    assertEquals("${run.app.packageName}.applogs", uri.authority)
    val zip = ZipInputStream(run.app.contentResolver.openInputStream(uri)!!)
    assertEquals("app.log", zip.nextEntry!!.name)
    assertTrue(zip.readBytes().decodeToString().contains("js.line"))
    // A name with a parent-directory step must be refused, so share cannot reach files outside the
    // log folder.
    assertEquals("app_log_share_failed", TestPromise().also { logs.share("../$name", it) }.apply { await() }.code)
  }

  @Test
  fun theNextStartNamesThePreviousExit() {
    val expected = mapOf(
      ApplicationExitInfo.REASON_CRASH to "crash", ApplicationExitInfo.REASON_ANR to "anr",
      ApplicationExitInfo.REASON_LOW_MEMORY to "killed",
    )
    // Each pass records an exit with a newer timestamp and then restarts. The newest app.start and
    // app.exit.summary must both name that exit, for example REASON_ANR as anr.
    for ((reason, exit) in expected) {
      run.exit(reason)
      run.restart()
      assertEquals(exit, events("app.start").last().getString("last_exit"))
      assertEquals(exit, events("app.exit.summary").last().getString("reason"))
    }
  }

  @Test
  fun aFullFileGetsOneTruncationRecordAndRefusesMore() {
    // Each line is just over 64 KiB, so the loop reaches MAX_BYTES in a bounded number of appends
    // and ends at the first append that is refused.
    val line = """{"pad":"${"x".repeat(64 * 1024)}"}"""
    while (logs.append(line)) Unit
    val file = File(File(run.app.filesDir, "app-logs"), logs.currentFile())
    assertTrue(file.length() >= AppLogStore.MAX_BYTES)
    assertEquals(1, events("log.truncated").size)
    assertFalse(logs.append("more"))
  }

  @Test
  fun listKeepsTheTwentyNewestFiles() {
    val dir = File(run.app.filesDir, "app-logs")
    // The timestamps 0 to 24 are zero-padded to 13 digits, so the names sort in the same order as
    // their numbers. Together with the current run's file the folder holds 26 logs; after list it
    // must hold 20, with the current file named first.
    repeat(25) { File(dir, "app-%013d-abc.log".format(it.toLong())).writeText("{}\n") }
    val listed = TestPromise().also(logs::list).await() as ReadableArray
    assertEquals(AppLogStore.MAX_FILES, listed.size())
    assertEquals(logs.currentFile(), listed.getMap(0)!!.getString("name"))
    assertEquals(20, dir.listFiles()!!.size)
  }

  @Test
  fun memoryNetworkAndThermalChangesAreLogged() {
    run.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    assertEquals("running_critical", events("sys.memory.pressure").single().getString("level_name"))
    val connectivity = run.app.getSystemService(ConnectivityManager::class.java)
    val network = connectivity.activeNetwork!!
    // Robolectric does not fire network callbacks by itself, so the test calls every registered
    // callback with the active network.
    shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
    assertTrue(events("sys.network.change").isNotEmpty())
    shadowOf(run.app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
    // The platform's SEVERE thermal status is expected in the log under the state name serious.
    assertEquals("serious", events("sys.thermal").last().getString("state"))
  }
}
