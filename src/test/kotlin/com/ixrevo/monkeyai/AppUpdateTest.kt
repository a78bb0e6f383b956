/*
 * Drives the app-update module against an HTTPS mock server whose CA is put into DeviceCaStore's
 * roots. It checks the exported constants, metadata fetches with ETags, the APK download and its
 * checks, the install hand-off, and the one-download-at-a-time rule. apk builds a real APK with
 * aapt2 and registers its parsed package for the paths the u1 download uses. options derives the
 * request fields from those same bytes, and download and install block until their promises
 * settle. Several tests then check app-updates to see that a failure leaves no file behind.
 */
package com.ixrevo.monkeyai

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DeviceCaStore

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val run = AppRun()
  private val update = run.module<AppUpdateModule>("MonkeyAppUpdate")
  private val server = TestServers.https().apply { start() }
  private val updates = File(run.app.filesDir, "app-updates")

  init {
    // Registers the CA behind the test servers before the module makes any request.
    DeviceCaStore.roots["system:monkey-test"] = TestServers.productCa.certificate
  }

  /**
   * Each test starts its own server, so each one is shut down afterwards.
   */
  @After
  fun stop() = server.shutdown()

  /** An APK of this app, linked by aapt2, with a native library for this device, downloaded as u1. */
  private fun apk(code: Long = 26120302): ByteArray {
    val dir = Files.createTempDirectory("apk").toFile()
    val manifest = File(dir, "AndroidManifest.xml")
    manifest.writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.ixrevo.monkeyai"
        android:versionCode="$code" android:versionName="26.1203.2"><uses-sdk android:minSdkVersion="24"/></manifest>"""
    )
    val linked = File(dir, "base.apk")
    // Needs aapt2 on the PATH and the android-all jar under target. The check fails the test when
    // linking exits non-zero.
    val aapt2 = ProcessBuilder("aapt2", "link", "-o", "$linked", "--manifest", "$manifest", "-I", "target/android-all-14.jar")
    check(aapt2.inheritIO().start().waitFor() == 0)
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
      ZipFile(linked).use { source ->
        for (entry in source.entries()) {
          zip.putNextEntry(ZipEntry(entry.name))
          source.getInputStream(entry).copyTo(zip)
        }
      }
      // Adds a library for the device's first supported ABI. It holds 16 KiB of bytes from a
      // fixed-seed Random, so the APK and its digest are the same on every run.
      zip.putNextEntry(ZipEntry("lib/${Build.SUPPORTED_ABIS[0]}/libmonkey.so"))
      zip.write(Random(1).nextBytes(16 * 1024))
    }
    val file = File(dir, "app.apk").apply { writeBytes(out.toByteArray()) }
    // Robolectric cannot check APK signatures on the JVM, so the package parsed from this APK is
    // what Android reads back from the downloaded file.
    val parsed = run.app.packageManager.getPackageArchiveInfo("$file", 0)!!
    // Registers the parsed package under both the partial and the finished file name of u1, so the
    // package manager answers for the file under either name.
    for (name in listOf("u1.part", "u1.apk")) {
      shadowOf(run.app.packageManager).setPackageArchiveInfo(File(updates, name).absolutePath, parsed)
    }
    return file.readBytes()
  }

  /**
   * Derives the request from the bytes. size and versionCode are doubles, as JavaScript numbers
   * arrive. sha256 is lowercase hex with two digits per byte, so the 32-byte digest gives 64
   * characters.
   */
  private fun options(id: String, bytes: ByteArray, code: Long = 26120302, version: String = "26.1203.2") =
    JavaOnlyMap.of(
      "requestId", id, "url", server.url("/app.apk").toString(), "size", bytes.size.toDouble(),
      "sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
      "version", version, "versionCode", code.toDouble(),
    )

  private fun download(options: JavaOnlyMap) = TestPromise().also { update.download(options, it) }.apply { await() }

  private fun install(id: String) = TestPromise().also { update.installDownloaded(id, it) }.apply { await() }

  @Test
  fun constantsAreTheManifestsVersion() {
    // The installed build is one versionCode below the default used by apk and options. A download
    // carrying the installed code is rejected in the digest test below.
    assertEquals("26.1203.1", update.constants["version"])
    assertEquals(26120301.0, update.constants["versionCode"])
    assertEquals(35, update.constants["sdkVersion"])
    assertEquals(Build.SUPPORTED_ABIS.toList(), update.constants["abis"])
  }

  @Test
  fun fetchMetadataResolvesBodyAndEtagOr304AndRejectsWithTheDiagnosticCode() {
    server.enqueue(MockResponse().setBody("{\"v\":2}").setHeader("ETag", "\"e1\""))
    server.enqueue(MockResponse().setResponseCode(304))
    server.enqueue(MockResponse().setResponseCode(500))
    // The body is one byte over 4 MiB, which fetchMetadata is expected to reject at the body
    // stage.
    server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4 * 1024 * 1024 + 1))))
    fun fetch(url: String, etag: String = "") = TestPromise().also { update.fetchMetadata(url, etag, it) }.apply { await() }
    val fresh = fetch(server.url("/m").toString()).value as JavaOnlyMap
    assertEquals(listOf(200, "{\"v\":2}", "\"e1\""), listOf(fresh.getInt("status"), fresh.getString("body"), fresh.getString("etag")))
    val same = fetch(server.url("/m").toString(), "\"e1\"").value as JavaOnlyMap
    assertEquals(304 to "", same.getInt("status") to same.getString("body"))
    // The first request taken is the plain fetch. The second is the conditional one, which must
    // carry the stored ETag in If-None-Match.
    server.takeRequest()
    assertEquals("\"e1\"", server.takeRequest().getHeader("If-None-Match"))
    // Each failure must name its stage and HTTP status in the message. The plain-http URL is
    // expected to fail at the prepare stage with no status, and the oversized body at the body
    // stage with status 200.
    for ((url, code) in listOf(
      server.url("/m").toString() to "stage=connect;http=500;",
      server.url("/m").toString() to "stage=body;http=200;",
      "http://localhost:${server.port}/m" to "stage=prepare;http=-;",
    )) {
      val failed = fetch(url)
      assertEquals("update_network", failed.code)
      assertTrue(failed.message, failed.message!!.contains(code))
    }
  }

  @Test
  fun downloadEmitsProgressAndInstallOpensSettingsOrTheInstaller() {
    val bytes = apk()
    server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
    // The rejection message is used as the assertion message, so a failed download shows its
    // reason.
    val done = download(options("u1", bytes))
    assertEquals(done.message, "u1", done.value)
    assertTrue(run.host.context.deviceEvents.any { it.first == "MonkeyAppUpdateProgress" })
    // Robolectric starts without permission to install packages, so canInstall is false and the
    // first install opens the unknown-sources settings for this package.
    assertEquals(false, TestPromise().also(update::canInstall).await())
    assertEquals("permission", install("u1").value)
    val settings = shadowOf(run.activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.ixrevo.monkeyai", settings.dataString)
    // Once installs are allowed, the same download opens an ACTION_VIEW installer on a content URI
    // from the update provider with the APK mime type.
    shadowOf(run.app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installer", install("u1").value)
    val installer = shadowOf(run.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("com.ixrevo.monkeyai.appupdates", installer.data!!.authority)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // u2 was never downloaded, so installing it must be rejected.
    assertEquals("update_installer", install("u2").code)
  }

  @Test
  fun aWrongDigestSizeVersionOrCodeRejectsAndLeavesNoFile() {
    val bytes = apk()
    val good = options("u1", bytes)
    // Each variant changes one field: an all-zero digest, a size one byte too large, another
    // version name, or a versionCode equal to the installed one.
    val wrongs = listOf(
      JavaOnlyMap().apply { merge(good); putString("sha256", "0".repeat(64)) },
      JavaOnlyMap().apply { merge(good); putDouble("size", bytes.size + 1.0) },
      options("u1", bytes, version = "9.9.9"),
      options("u1", bytes, code = 26120301),
    )
    for (wrong in wrongs) {
      server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
      assertEquals("update_download", download(wrong).code)
      // After every rejection the folder must be empty, with neither a partial nor a finished file
      // left.
      assertEquals(0, updates.listFiles()!!.size)
    }
  }

  @Test
  fun aSecondDownloadIsBusyAndCancelEndsTheFirst() {
    val bytes = apk()
    // The body is throttled to 1 KiB per second, so the first download is still running when the
    // second request and the cancel arrive.
    server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(1024, 1, TimeUnit.SECONDS))
    val first = TestPromise().also { update.download(options("u1", bytes), it) }
    assertEquals("update_busy", download(options("u2", bytes)).code)
    // Waits for a progress event so the cancel hits a transfer that is already under way.
    while (run.host.context.deviceEvents.none { it.first == "MonkeyAppUpdateProgress" }) Thread.sleep(20)
    update.cancelDownload("u1")
    first.await()
    assertEquals("update_cancelled", first.code)
    // Cancelling must also delete what was downloaded so far.
    assertEquals(0, updates.listFiles()!!.size)
  }
}
