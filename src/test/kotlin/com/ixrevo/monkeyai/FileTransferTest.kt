/*
 * Exercises the file transfer bridge module under Robolectric: picking documents and images,
 * hashing content, resumable chunked uploads against a local MockWebServer, saving and opening
 * downloads, sharing or locating documents, cache accounting, and remote image caching. Source
 * files are written into the app's cache directory and handed over as content URIs from the app's
 * FileProvider authority. The module then reads them the way it would read a user's document.
 * Picker and saver flows need a fixed order. The module call launches an activity for result,
 * answer reads that launch back from the activity shadow and replays a result, and only then can
 * the promise be awaited.
 */
package com.ixrevo.monkeyai

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
  /**
   * A new AppRun starts the app for each test, since JUnit builds a fresh instance per test
   * method. So the module, the server and the recorded events never carry over between tests.
   */
  private val run = AppRun()
  /**
   * Looked up by the bridge name that StartTest also checks is served by the host.
   */
  private val files = run.module<FileTransferModule>("MonkeyFileTransfer")
  /**
   * Started during construction so that server.url works inside test bodies; stop shuts it down
   * after each test.
   */
  private val server = MockWebServer().apply { start() }
  /**
   * A getter, so each use takes the shadow of the run's current activity, which records started
   * activities and replays their results.
   */
  private val shadow get() = shadowOf(run.activity)

  @After
  fun stop() = server.shutdown()

  /** A content URI, readable through the app's provider, of a file holding [text]. */
  private fun doc(name: String, text: String, folder: String = "images/src"): Uri {
    // Creates the whole folder chain first, for example cache/images/src for the default folder;
    // writeText replaces any earlier content under the same name.
    val file = File(run.app.cacheDir, "$folder/$name").apply { parentFile!!.mkdirs(); writeText(text) }
    return FileProvider.getUriForFile(run.app, "${run.app.packageName}.workspacefiles", file)
  }

  /**
   * Hands a fresh promise to body, blocks until it settles and returns it, so tests read value or
   * code afterwards. It suits only calls that settle without a further step; picker flows build
   * their TestPromise directly because answer has to run before await.
   */
  private fun call(body: (TestPromise) -> Unit) = TestPromise().also(body).apply { await() }

  /** Delivers the picker's or saver's result the way Android does, through MainActivity. */
  private fun answer(action: String, result: Int, data: Uri?): Intent {
    // Takes the next activity launched for result; checking its action shows which picker or saver
    // the module actually opened.
    val started = shadow.nextStartedActivityForResult.intent
    assertEquals(action, started.action)
    // A null data URI replays a null result intent, which is how a cancelled picker reports back.
    shadow.receiveResult(started, result, data?.let { Intent().setData(it) })
    // Returned so callers can read the launch extras, such as the suggested title of a save
    // dialog.
    return started
  }

  @Test
  fun pickResolvesADocumentCopiesImagesAndAllowsOnePickerAtATime() {
    // Left pending on purpose so that the next pick arrives while this picker is still open.
    val pdf = TestPromise().also(files::pick)
    // A second pick made before the first one settles is rejected at once with upload_busy.
    assertEquals("upload_busy", call(files::pick).code)
    // The five bytes of %PDF- are reported below as size 5.0, a double because bridge maps hold
    // numbers as doubles.
    answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, doc("report.pdf", "%PDF-"))
    val picked = pdf.await() as JavaOnlyMap
    assertEquals(listOf("report.pdf", 5.0), listOf(picked.getString("name"), picked.getDouble("size")))
    val image = TestPromise().also(files::pick)
    answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, doc("photo.png", "png"))
    // An image pick is copied into files/attachments instead of returning the provider's URI.
    assertTrue((image.await() as JavaOnlyMap).getString("uri")!!.contains("/files/attachments/"))
    val cancelled = TestPromise().also(files::pick)
    answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null)
    // A cancelled picker resolves with null rather than rejecting.
    assertNull(cancelled.await())
    // pickImage launches the system photo picker action instead of the document picker.
    val avatar = TestPromise().also(files::pickImage)
    answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_OK, doc("face.png", "png"))
    val copied = avatar.await() as JavaOnlyMap
    assertEquals("face.png", copied.getString("name"))
    // The copy is a plain file, so its path is read directly and must hold the source's bytes.
    assertEquals("png", File(Uri.parse(copied.getString("uri")).path!!).readText())
    assertTrue(copied.getString("uri")!!.startsWith("file://") && copied.getString("uri")!!.contains("/files/avatars/"))
    // Registers the provider under the authority unreadable, so the content URI below resolves to
    // it and every query fails.
    Robolectric.setupContentProvider(UnreadableImages::class.java, "unreadable")
    val unreadable = TestPromise().also(files::pick)
    answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Uri.parse("content://unreadable/1"))
    // The SecurityException thrown while reading the picked item surfaces as
    // upload_source_unavailable.
    assertEquals("upload_source_unavailable", unreadable.apply { await() }.code)
  }

  @Test
  fun digestResolvesTheSha256OfTheContentAndRejectsAnUnreadableUri() {
    // The test expects this lowercase hex digest for the three bytes abc.
    assertEquals(
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      call { files.digest(doc("abc.txt", "abc").toString(), it) }.value,
    )
    // No provider answers the authority nobody, and that failure maps to the same code as a
    // revoked grant.
    assertEquals("upload_source_unavailable", call { files.digest("content://nobody/x", it) }.code)
  }

  /**
   * Builds a valid request for a ten-byte source, whose declared size, offset and chunk length may
   * disagree with it. When drop names a key, that key is removed to trigger validation.
   */
  private fun upload(size: Double, offset: Double = 0.0, chunk: Double = 4.0, drop: String? = null) = call {
    val options = JavaOnlyMap.of(
      "uri", doc("data.bin", "0123456789").toString(), "url", server.url("/up").toString(), "token", "t",
      "sessionId", "s", "uploadId", "u", "size", size, "offset", offset, "chunkBytes", chunk,
    )
    drop?.let(options::remove)
    files.upload(options, it)
  }

  @Test
  fun uploadResumesSendsChunksWithItsHeadersAndFollowsTheServerOffset() {
    // The server's Upload-Offset decides where each chunk starts. Resuming at 2 with 4-byte chunks
    // sends 2345, the reply of 7 makes the next PUT start at 7 and carry only the 3 bytes left
    // (789), and the reply of 10 equals the size, so the promise resolves.
    server.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", "7"))
    server.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", "10"))
    val done = upload(10.0, offset = 2.0).value as JavaOnlyMap
    assertEquals(10.0 to 10.0, done.getDouble("offset") to done.getDouble("total"))
    // The requests come back in the order sent, and each PUT must carry the bearer token, the
    // session id and the offset it starts from.
    for ((offset, body) in listOf("2" to "2345", "7" to "789")) {
      val put = server.takeRequest()
      assertEquals(listOf("PUT", "Bearer t", "s", offset, body), listOf(
        put.method, put.getHeader("Authorization"), put.getHeader("Upload-Session-ID"),
        put.getHeader("Upload-Offset"), put.body.readUtf8(),
      ))
    }
    // Progress events go through the main looper, so it is drained before the events are read.
    ShadowLooper.idleMainLooper()
    val sent = run.host.context.deviceEvents.filter { it.first == "MonkeyFileUploadProgress" }
      .map { (it.second as JavaOnlyMap).getDouble("sent") }
    // The first report is the resume offset 2, followed by each offset the server confirmed.
    assertEquals(listOf(2.0, 7.0, 10.0), sent)
  }

  @Test
  fun uploadRejectsBadRequestsMapsStatusesAndNoticesAShorterSource() {
    // The three bad requests lack a token, start past the declared size (11 > 10), or use
    // zero-length chunks.
    for (bad in listOf(upload(10.0, drop = "token"), upload(10.0, offset = 11.0), upload(10.0, chunk = 0.0))) {
      assertEquals("invalid_upload_request", bad.code)
    }
    val statuses = mapOf(
      409 to "upload_offset_mismatch", 410 to "upload_expired", 404 to "upload_not_found",
      401 to "upload_storage_unavailable", 403 to "upload_storage_unavailable", 413 to "upload_too_large",
      429 to "upload_busy", 500 to "quota_full",
    )
    // One response is queued per upload; the 500 case carries a JSON error code, and that code
    // comes back instead of a status-based one.
    for ((status, code) in statuses) {
      val body = if (status == 500) """{"error":{"code": "quota_full"}}""" else ""
      server.enqueue(MockResponse().setResponseCode(status).setBody(body))
      assertEquals(code, upload(10.0).code)
    }
    server.enqueue(MockResponse().setResponseCode(204))
    // The declared size is 12 but the file holds 10 bytes, so a single 16-byte chunk reads it all
    // and the shortfall surfaces as upload_source_changed.
    assertEquals("upload_source_changed", upload(12.0, chunk = 16.0).code)
  }

  @Test
  fun downloadDocumentSavesWhereChosenOrResolvesNullAndRejectsAShortBody() {
    server.enqueue(MockResponse().setBody("saved bytes"))
    // The module first opens the save dialog; the download is not awaited until answer picks a
    // target.
    val save = TestPromise().also { files.downloadDocument("a.pdf", server.url("/a").toString(), "d1", "Bearer t", it) }
    // An empty file under opened stands as the location the user picks in the saver.
    val target = doc("a.pdf", "", folder = "opened")
    // The save dialog is titled with the document name passed in.
    assertEquals("a.pdf", answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, target).getStringExtra(Intent.EXTRA_TITLE))
    assertEquals(target.toString(), (save.await() as JavaOnlyMap).getString("uri"))
    assertEquals("saved bytes", run.app.contentResolver.openInputStream(target)!!.reader().readText())
    // The authorization argument is sent verbatim as the header value.
    assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
    val cancelled = TestPromise().also { files.downloadDocument("a.pdf", server.url("/a").toString(), "d2", "", it) }
    answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.await())
    // Content-Length promises 10 bytes but only abc arrives before the socket drops, so the save
    // ends with save_failed.
    server.enqueue(MockResponse().setBody("abc").setHeader("Content-Length", 10).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
    val short = TestPromise().also { files.downloadDocument("a.pdf", server.url("/a").toString(), "d3", "", it) }
    answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, target)
    assertEquals("save_failed", short.apply { await() }.code)
  }

  @Test
  fun documentActionSharesOrLocatesAContentUriAndRejectsOthers() {
    val uri = doc("a.pdf", "x")
    // With the share flag set, the module starts a chooser that wraps the actual send intent in
    // EXTRA_INTENT.
    call { files.documentAction(uri.toString(), true, it) }
    val send = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    // Without the read grant, the receiving app could not open the app's content URI.
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    call { files.documentAction(uri.toString(), false, it) }
    val locate = shadow.nextStartedActivity
    // Without the share flag, the module opens the document picker positioned at the same URI.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, locate.action)
    assertEquals(uri, locate.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java))
    // A file URI is refused with unavailable; only content URIs are acted on.
    assertEquals("unavailable", call { files.documentAction("file:///sdcard/a.pdf", true, it) }.code)
  }

  @Test
  fun openRemoteDocumentNeedsAViewerAndPrunesOldStagedFiles() {
    val opened = File(run.app.cacheDir, "opened").apply { mkdirs() }
    // The name starts with a millisecond timestamp two days back (2 × 86 400 000 ms), so it counts
    // as old.
    val old = File(opened, "${System.currentTimeMillis() - 2 * 86_400_000L}-old.pdf").apply { writeText("x") }
    server.enqueue(MockResponse().setBody("%PDF-"))
    assertEquals("unavailable", call { files.openRemoteDocument("r.pdf", server.url("/r").toString(), "o1", "", it) }.code)
    // Even the failed open leaves the folder empty: the old file is pruned and nothing stays
    // staged for the rejected request.
    assertEquals(0, opened.listFiles()!!.size)
    val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
    shadowOf(run.app.packageManager).addActivityIfNotPresent(viewer)
    // Registers a viewer for PDF content URIs, which lets the second open find an activity.
    shadowOf(run.app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
      addDataType("application/pdf")
      addDataScheme("content")
    })
    server.enqueue(MockResponse().setBody("%PDF-"))
    // A null code means the promise resolved rather than rejected.
    assertNull(call { files.openRemoteDocument("r.pdf", server.url("/r").toString(), "o2", "", it) }.code)
    val view = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("${run.app.packageName}.workspacefiles", view.data!!.authority)
    // The staged copy is readable through the app's provider and holds the downloaded bytes.
    assertEquals("%PDF-", run.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    assertFalse(old.exists())
  }

  @Test
  fun cacheUsageCountsEachCategoryAndClearCacheEmptiesTheNamedOnesOrAll() {
    File(run.app.cacheDir, "images").apply { mkdirs() }.resolve("a.png").writeText("1234")
    // Avatars live under filesDir, not the cache, yet they are still counted as a category.
    File(run.app.filesDir, "avatars").apply { mkdirs() }.resolve("b.png").writeText("12")
    // Maps each category name to its byte total as reported by cacheUsage.
    fun usage() = (call(files::cacheUsage).value as JavaOnlyMap).getArray("categories")!!.toArrayList()
      .map { it as JavaOnlyMap }.associate { it.getString("category") to it.getDouble("bytes").toLong() }
    val before = usage()
    // All six categories are listed, in this order, even when empty.
    assertEquals(listOf("images", "opened", "logs", "crashes", "updates", "avatars"), before.keys.toList())
    assertEquals(4L to 2L, before["images"] to before["avatars"])
    call { files.clearCache(JavaOnlyArray.of("images"), it) }
    // Clearing images leaves the 2 avatar bytes untouched.
    assertEquals(0L to 2L, usage()["images"] to usage()["avatars"])
    // An empty list clears every category, avatars included.
    call { files.clearCache(JavaOnlyArray(), it) }
    assertEquals(0L, usage().values.sum())
  }

  @Test
  fun cacheRemoteImageDownloadsOncePerKeyAndRefusesAnEscapingKey() {
    // Only one response is queued; a second network request for the same key would find none.
    server.enqueue(MockResponse().setBody("img"))
    val url = server.url("/i.png").toString()
    val first = call { files.cacheRemoteImage("i.png", url, "c1", "", "k1", it) }.value as String
    // The same key returns the same URI without a second request, as the request count below
    // shows.
    assertEquals(first, call { files.cacheRemoteImage("i.png", url, "c2", "", "k1", it) }.value)
    assertEquals(1, server.requestCount)
    assertEquals("img", run.app.contentResolver.openInputStream(Uri.parse(first))!!.reader().readText())
    // A key containing a parent-directory step is refused with cache_failed.
    assertEquals("cache_failed", call { files.cacheRemoteImage("i.png", url, "c3", "", "../x", it) }.code)
  }
}

/** A provider that lists its files as images but can no longer read them. */
class UnreadableImages : ContentProvider() {
  override fun onCreate() = true
  override fun getType(uri: Uri) = "image/png"
  /**
   * Every query throws, standing for access lost after the pick, while getType still answers
   * image/png.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
    throw SecurityException("access revoked")
  /**
   * The write operations are stubs; the tests only read from this provider.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
