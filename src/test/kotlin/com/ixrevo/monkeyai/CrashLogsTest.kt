/*
 * Checks crash records from capture to sharing. Uncaught exceptions, JavaScript reports and past
 * process exits each become a zipped report.json record that lists newest first and shares through
 * the crashlogs provider. report opens a record by name through CrashLogs.store and parses its
 * JSON, and list waits for the module's listing.
 */
package com.ixrevo.monkeyai

import android.app.ApplicationExitInfo
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogsTest {
  companion object {
    // The crash handler hands on to the handler it replaced; without one it would end the JVM.
    @BeforeClass @JvmStatic
    fun keepProcess() = Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
  }

  private val run = AppRun()
  private val logs = run.module<CrashLogsModule>("MonkeyCrashLogs")

  private fun list(): ReadableArray = TestPromise().also(logs::list).await() as ReadableArray

  /**
   * Every archive must hold report.json as its first entry.
   */
  private fun report(name: String): JSONObject {
    val zip = ZipInputStream(CrashLogs.store.archive(name).inputStream())
    assertEquals("report.json", zip.nextEntry!!.name)
    return JSONObject(zip.readBytes().decodeToString())
  }

  @Test
  fun uncaughtExceptionBecomesAZippedRecordThatSharesThroughTheProvider() {
    // The thread has no handler of its own, so the exception reaches the process-wide default
    // handler.
    val thread = Thread { throw IllegalStateException("boom") }
    thread.start()
    thread.join()
    // The listing is newest first, so index 0 is this crash.
    val name = list().getMap(0)!!.getString("name")!!
    val record = report(name)
    assertEquals("android-exception", record.getString("kind"))
    assertTrue(record.getString("stack").contains("IllegalStateException"))
    assertTrue(run.runLog().any { it.getString("event") == "app.crash" })

    TestPromise().also { logs.share(name, it) }.await()
    val uri = run.sharedStream()
    assertEquals("${run.app.packageName}.crashlogs", uri.authority)
    val shared = run.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // The shared content must match the stored archive byte for byte.
    assertTrue(shared.contentEquals(CrashLogs.store.archive(name).readBytes()))
  }

  @Test
  fun jsCapturesAreKindedAndListIsNewestFirstAndCappedAtTen() {
    // The flag picks the kind, js-fatal for true and js-error for false. The sleep gives the
    // second capture a later timestamp, so it is listed first.
    assertTrue(logs.captureJS("at app.js:1", true))
    Thread.sleep(5)
    assertTrue(logs.captureJS("at app.js:2", false))
    val first = list()
    assertEquals("js-error", report(first.getMap(0)!!.getString("name")!!).getString("kind"))
    assertEquals("js-fatal", report(first.getMap(1)!!.getString("name")!!).getString("kind"))
    // Twelve more captures with timestamps 1000 to 1011 bring the total to 14. list must return
    // only 10, sorted by timestamp from newest to oldest.
    repeat(12) { CrashLogs.capture("js-error", "$it", 1_000L + it) }
    val listed = list()
    assertEquals(10, listed.size())
    val times = (0 until 10).map { listed.getMap(it)!!.getDouble("timestamp") }
    assertEquals(times.sortedDescending(), times)
  }

  @Test
  fun aRecordThatCouldNotBeArchivedStaysPendingForTheNextList() {
    logs.captureJS("pending", true)
    val dir = File(run.app.filesDir, "crash-logs")
    // Until a list archives it, the capture waits as a single file in pending.
    val pending = File(dir, "pending").listFiles()!!.single()
    // Puts a directory at the archive's temporary path, so writing the archive fails, list is
    // rejected and the pending file must stay.
    File(dir, "crash-${pending.nameWithoutExtension}.zip.tmp").mkdirs()
    assertEquals("crash_list_failed", TestPromise().also(logs::list).apply { await() }.code)
    assertTrue(pending.exists())
    // The next list must turn the same pending file into crash-<pending name>.zip.
    assertEquals("crash-${pending.nameWithoutExtension}.zip", list().getMap(0)!!.getString("name"))
  }

  @Test
  fun shareRejectsBadNamesAndAMissingActivity() {
    // Each name must be refused: a well-formed name with no record, a name with a path step, and a
    // name not in archive form.
    for (name in listOf("crash-1-ab.zip", "../x.zip", "report.json")) {
      assertEquals("crash_share_failed", TestPromise().also { logs.share(name, it) }.apply { await() }.code)
    }
    logs.captureJS("stack", true)
    val name = list().getMap(0)!!.getString("name")!!
    // Pausing through destroying the activity leaves no current activity, so sharing a real record
    // must also be refused.
    run.controller.pause().stop().destroy()
    assertEquals("crash_share_failed", TestPromise().also { logs.share(name, it) }.apply { await() }.code)
  }

  @Test
  fun pastCrashAndAnrExitsAreRecordedOnTheNextStartButNotOnTheFirst() {
    // Clearing the exit preferences before the restart makes it act like a first start, so the
    // crash exit recorded before it must not become a record.
    run.exit(ApplicationExitInfo.REASON_CRASH)
    run.app.getSharedPreferences("crash-log-exits", 0).edit().clear().commit()
    run.restart()
    assertEquals(0, list().size())
    // Two later exits, each followed by a restart, must give two records. The newest is the ANR,
    // and the run log holds their kinds in order.
    for (reason in listOf(ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR)) {
      run.exit(reason)
      run.restart()
    }
    val listed = list()
    assertEquals(2, listed.size())
    val record = report(listed.getMap(0)!!.getString("name")!!)
    assertEquals("android-exit", record.getString("kind"))
    // The stack field of an exit record begins with reason=<numeric reason>;.
    assertTrue(record.getString("stack").startsWith("reason=${ApplicationExitInfo.REASON_ANR};"))
    val kinds = run.runLog().filter { it.getString("event") == "app.crash" }.map { it.getString("kind") }
    assertEquals(listOf("native-crash", "anr"), kinds)
  }
}
