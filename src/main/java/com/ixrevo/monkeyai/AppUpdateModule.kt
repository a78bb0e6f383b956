/*
 * A React Native module that checks for, downloads, verifies and installs a newer build of the
 * running app. fetchMetadata reads a small update description over HTTPS, using an ETag for
 * conditional requests. download streams a declared APK into a .part file in the app-updates
 * directory and emits progress events, then validate checks its size, SHA-256, identity, version,
 * minimum SDK and native ABIs before the file is renamed to .apk and recorded in tasks.
 * installDownloaded looks that entry up, verifies it again, and opens either the unknown-sources
 * settings screen or the system installer. Only one download runs at a time, tracked by
 * activeRequest, and cancelDownload or invalidate stop it through cancelled.
 */
package com.ixrevo.monkeyai

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.ZipFile

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class AppUpdateModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Values declared by the JS caller: byte size, lowercase hex SHA-256, version name and version
   * code, all later matched against the downloaded archive.
   */
  private data class ExpectedApk(val size: Long, val sha256: String, val version: String, val code: Long)

  private companion object {
    @Deprecated("Not used")
    const val VERIFY_SIGNATURE_COMPATIBILITY = false
  }

  /**
   * Three workers let a metadata fetch, a download and an install check run at the same time. The
   * one-download limit is enforced separately through activeRequest.
   */
  private val executor = Executors.newFixedThreadPool(3)
  /**
   * Maps a requestId to its verified .apk file and the values it was checked against. The download
   * worker writes it and installDownloaded reads it, both under synchronized(tasks).
   */
  private val tasks = mutableMapOf<String, Pair<File, ExpectedApk>>()
  /**
   * These fields are volatile so the download loop sees cancellation or a replaced request without
   * taking the lock.
   */
  @Volatile private var activeRequest: String? = null
  @Volatile private var downloadConnection: HttpsURLConnection? = null
  @Volatile private var cancelled = false

  init {
    // Deletes files left by earlier runs, both .part and .apk. The new, empty tasks map does not
    // track them.
    directory.listFiles()?.forEach { if (it.isFile) it.delete() }
  }

  /**
   * The directory is recomputed with mkdirs on every access, so it exists even if it was removed
   * in the meantime.
   */
  private val directory: File
    get() = File(context.filesDir, "app-updates").apply { mkdirs() }

  override fun getName(): String = "MonkeyAppUpdate"

  private fun signatureFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun installed(): PackageInfo {
    return context.packageManager.getPackageInfo(context.packageName, signatureFlags())
  }

  /**
   * On P and later, longVersionCode also carries versionCodeMajor in its high 32 bits. For
   * example, major 1 with code 5 gives 4294967301.
   */
  private fun code(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

  /**
   * versionCode is sent as a Double because JS numbers are doubles. A null versionName becomes an
   * empty string.
   */
  override fun getConstants(): MutableMap<String, Any> {
    val info = installed()
    return mutableMapOf(
      "version" to (info.versionName ?: ""),
      "versionCode" to code(info).toDouble(),
      "sdkVersion" to Build.VERSION.SDK_INT,
      "abis" to Build.SUPPORTED_ABIS.toList(),
    )
  }

  private fun connection(address: String, timeout: Int, onStage: (String) -> Unit = {}): HttpsURLConnection {
    val url = URL(address)
    // Rejects http, user:password@ credentials and #fragments. onStage has not run yet, so in
    // fetchMetadata such a failure is reported with stage "prepare".
    require(url.protocol == "https" && url.userInfo == null && url.ref == null) { "更新只支持无凭据的 HTTPS" }
    return (url.openConnection() as HttpsURLConnection).apply {
      onStage("tls")
      sslSocketFactory = systemTls
      // A 3xx response is returned as its own status instead of being followed. The callers then
      // treat it as a failure because they accept only 200 or 304.
      instanceFollowRedirects = false
      connectTimeout = timeout
      readTimeout = timeout
      setRequestProperty("Cache-Control", "no-cache")
      // Asking for identity encoding keeps the stream bytes equal to the file bytes, so the size
      // limits and the hash are measured on the real content.
      setRequestProperty("Accept-Encoding", "identity")
    }
  }

  // Trusts only the system CA roots, ignoring user-installed certificates.
  private val systemTls: SSLSocketFactory by lazy {
    // AndroidCAStore lists both system and user-added roots. The "system:" prefix filter keeps
    // only the built-in ones.
    val sourceStore = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
    sourceStore.aliases().asSequence().filter { it.startsWith("system:") }.forEach { alias ->
      trustStore.setCertificateEntry(alias, sourceStore.getCertificate(alias))
    }
    // If no root is copied, the lazy initializer throws and every connection attempt fails instead
    // of falling back.
    check(trustStore.size() > 0) { "没有可用的系统信任根" }
    SSLContext.getInstance("TLS").apply {
      init(
        null,
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }.trustManagers,
        null,
      )
    }.socketFactory
  }

  @ReactMethod
  fun fetchMetadata(address: String, etag: String, promise: Promise) {
    executor.execute {
      var connection: HttpsURLConnection? = null
      // stage records the last step reached (prepare, tls, connect, body, bridge) so the
      // diagnostic shows where a failure happened.
      var stage = "prepare"
      var status: Int? = null
      try {
        connection = connection(address, 8000) { stage = it }
        // An unchanged document then returns 304 with an empty body, and the caller keeps its
        // cached copy.
        if (etag.isNotEmpty()) connection.setRequestProperty("If-None-Match", etag)
        stage = "connect"
        status = connection.responseCode
        if (status != 200 && status != 304) error("更新服务返回 HTTP $status")
        stage = "body"
        val body = if (status == 200) connection.inputStream.use { source ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(8192)
          while (true) {
            val count = source.read(buffer)
            if (count < 0) break
            // The limit is 4 MiB (4194304 bytes) and is checked before writing. For example,
            // 4194000 bytes held plus an 8192-byte read gives 4202192, which fails.
            if (output.size() + count > 4 * 1024 * 1024) error("更新信息超过大小限制")
            output.write(buffer, 0, count)
          }
          output.toString("UTF-8")
        } else ""
        stage = "bridge"
        promise.resolve(Arguments.createMap().apply {
          putInt("status", status)
          putString("body", body)
          // The returned ETag, or an empty string, is what the caller passes back as etag on the
          // next fetch.
          putString("etag", connection.getHeaderField("ETag") ?: "")
        })
      } catch (error: Exception) {
        val diagnostic = UpdateDiagnostics.failure(stage, status, error)
        Log.w("MonkeyAppUpdate", diagnostic.log)
        // Only the diagnostic code reaches JS; the detailed text goes to the log.
        promise.reject("update_network", "无法读取更新信息，请检查网络和系统证书后重试（${diagnostic.code}）")
      } finally {
        connection?.disconnect()
      }
    }
  }

  @ReactMethod
  fun download(options: ReadableMap, promise: Promise) {
    val requestId = options.getString("requestId").orEmpty()
    // Checking and claiming the slot together stops two calls from both starting; the second is
    // rejected as update_busy. Resetting cancelled here keeps an earlier cancellation from
    // stopping this download.
    synchronized(this) {
      if (activeRequest != null) return promise.reject("update_busy", "已有更新正在下载")
      activeRequest = requestId
      cancelled = false
    }
    executor.execute {
      var temporary: File? = null
      var connection: HttpsURLConnection? = null
      // The slot is released only if it still belongs to this request, and before the promise
      // settles, so a download started once this one has ended is not refused as busy.
      fun release() = synchronized(this) { if (activeRequest == requestId) activeRequest = null }
      try {
        // requestId becomes a file name, so it is limited to letters, digits and hyphens, up to 80
        // characters. It is checked after the slot is claimed, so a failure here still goes
        // through release().
        require(requestId.matches(Regex("[a-zA-Z0-9-]{1,80}")))
        val expected = ExpectedApk(
          options.getDouble("size").toLong(),
          options.getString("sha256").orEmpty(),
          options.getString("version").orEmpty(),
          options.getDouble("versionCode").toLong(),
        )
        // size must be between 1 byte and 1 GiB (1073741824). The hash must be exactly 64
        // lowercase hex characters to match the lowercase digest that validate produces.
        require(expected.size in 1..1024L * 1024L * 1024L && expected.sha256.matches(Regex("[a-f0-9]{64}")))
        // A version that is not newer is refused before any network traffic.
        check(expected.code > code(installed())) { "目标版本不高于已安装版本" }
        // Requires 32 MiB of headroom: a 100 MiB APK needs more than 132 MiB free.
        check(directory.usableSpace > expected.size + 32L * 1024L * 1024L) { "存储空间不足" }

        val output = File(directory, "$requestId.part")
        temporary = output
        // Publishing the connection lets cancelDownload disconnect it from another thread.
        connection = connection(options.getString("url").orEmpty(), 30000).also { downloadConnection = it }
        if (connection.responseCode != 200) error("APK 下载地址不可用")
        connection.inputStream.use { input ->
          output.outputStream().use { file ->
            val buffer = ByteArray(65536)
            var received = 0L
            var lastProgress = 0L
            while (true) {
              // Stop as soon as this download is cancelled or superseded.
              if (cancelled || activeRequest != requestId) error("已取消下载")
              val count = input.read(buffer)
              if (count < 0) break
              received += count
              // Checked before the write, so the file never grows past the declared size. A short
              // file is caught by the length check in validate.
              if (received > expected.size) error("下载文件大于声明大小")
              file.write(buffer, 0, count)
              val now = System.currentTimeMillis()
              // Emits at most one event per 200 ms. The first chunk always emits because
              // lastProgress starts at 0.
              if (now - lastProgress > 200) {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit("MonkeyAppUpdateProgress", Arguments.createMap().apply {
                    putString("requestId", requestId)
                    putDouble("received", received.toDouble())
                    putDouble("total", expected.size.toDouble())
                  })
                lastProgress = now
              }
            }
          }
        }
        validate(output, expected)
        // Checked again because a cancellation can arrive during hashing, when the loop no longer
        // polls.
        if (cancelled) error("已取消下载")
        val ready = File(directory, "$requestId.apk")
        // The .apk name is used only after verification, so tasks points only to checked files.
        if (!output.renameTo(ready)) error("无法保存安装包")
        synchronized(tasks) { tasks[requestId] = ready to expected }
        release()
        promise.resolve(requestId)
      } catch (error: Exception) {
        // temporary is still null if the failure came before the output path was set, so there is
        // nothing to delete.
        temporary?.delete()
        release()
        // The error code follows the cancelled flag: update_cancelled if it is set, otherwise
        // update_download.
        promise.reject(if (cancelled) "update_cancelled" else "update_download", error.message ?: "更新下载失败，请重试")
      } finally {
        connection?.disconnect()
        downloadConnection = null
        // Calling release() again is harmless because it clears only a slot that still holds this
        // requestId.
        release()
      }
    }
  }

  private fun validate(file: File, expected: ExpectedApk) {
    // The cheap length check runs first, then the full hash, and only then is the archive parsed.
    check(file.length() == expected.size) { "安装包大小校验失败" }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65536)
      while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }
    // Each byte becomes two lowercase hex digits, for example -1 gives "ff" and 10 gives "0a".
    check(digest.digest().joinToString("") { "%02x".format(it) } == expected.sha256) { "安装包摘要校验失败" }

    val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlags())
      ?: error("无法读取 APK")
    // The newer-than-installed check is repeated here so the re-validation at install time also
    // catches an app that was updated after the download.
    check(
      archive.packageName == context.packageName &&
        archive.versionName == expected.version &&
        code(archive) == expected.code &&
        expected.code > code(installed()),
    ) { "安装包身份或版本不匹配" }
    // A missing applicationInfo counts as Int.MAX_VALUE, so the check fails.
    check((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT) {
      "系统版本不支持此更新"
    }

    // The APK must ship native libraries for one of the device's ABIs.
    ZipFile(file).use { apk ->
      val libraryAbis = apk.entries().asSequence()
        .map { it.name }
        .filter { it.startsWith("lib/") }
        .mapNotNull { it.split('/').getOrNull(1) }
        .toSet()
      // An entry lib/arm64-v8a/libx.so contributes arm64-v8a. An APK with no lib/ entries gives an
      // empty set and fails this check.
      check(Build.SUPPORTED_ABIS.any(libraryAbis::contains)) { "安装包架构不适用于当前设备" }
    }
  }

  @ReactMethod
  fun cancelDownload(requestId: String) {
    // Disconnecting unblocks a pending read on the download stream.
    if (activeRequest == requestId) {
      // cancelled is set before disconnecting, so when the blocked read throws, the catch reports
      // update_cancelled.
      cancelled = true
      downloadConnection?.disconnect()
    }
  }

  @ReactMethod
  fun canInstall(promise: Promise) {
    // Before Android O, installing from outside a store is not a per-app permission, so true is
    // reported.
    promise.resolve(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls())
  }

  @ReactMethod
  fun installDownloaded(id: String, promise: Promise) {
    executor.execute {
      try {
        // An unknown id, such as one from before a restart, is rejected.
        val (file, expected) = synchronized(tasks) { tasks[id] } ?: error("安装包已失效，请重新下载")
        // Re-verify immediately before launching the system installer.
        validate(file, expected)
        // The installer is started from the current Activity, which is null while the app is in
        // the background.
        val activity = context.currentActivity ?: error("请回到应用前台安装")
        activity.runOnUiThread {
          try {
            // Without permission, opens this package's unknown-sources settings and resolves
            // "permission" so JS can try again once the user returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
              activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
              )
              promise.resolve("permission")
              return@runOnUiThread
            }
            // The installer gets a content URI from FileProvider under the authority
            // "<package>.appupdates", and the grant flag lets it read the file.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.appupdates", file)
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(uri, "application/vnd.android.package-archive")
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
            promise.resolve("installer")
          } catch (_: Exception) {
            promise.reject("update_installer", "无法打开系统安装器，请重试")
          }
        }
      } catch (error: Exception) {
        promise.reject("update_installer", error.message ?: "无法安装更新")
      }
    }
  }

  /**
   * addListener and removeListeners are empty because event subscriptions are handled on the JS
   * side.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  /**
   * Setting cancelled stops a running download loop, and shutdownNow interrupts the workers.
   */
  override fun invalidate() {
    cancelled = true
    executor.shutdownNow()
    super.invalidate()
  }
}
