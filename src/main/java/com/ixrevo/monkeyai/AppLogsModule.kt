/*
 * Exposes the app's run-log store to JavaScript as the native module "MonkeyAppLogs", publishing
 * the current launchId as a constant. Writes and the current file name go through blocking
 * synchronous calls, while listing and sharing answer through promises. Every entry point
 * delegates to AppLogs and its store. Errors from append and currentFile become default return
 * values, and errors from list and share become promise rejections.
 */
package com.ixrevo.monkeyai

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AppLogsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MonkeyAppLogs"

  override fun getConstants() = mapOf("launchId" to AppLogs.launchId)

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun append(line: String): Boolean = runCatching { AppLogs.append(line) }.getOrDefault(false)

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun currentFile(): String = runCatching { AppLogs.currentName() }.getOrDefault("")

  @ReactMethod
  fun list(promise: Promise) {
    try {
      val files = Arguments.createArray()
      // The store is trimmed before listing, so the returned entries reflect the store after that
      // step.
      AppLogs.store.trim()
      AppLogs.store.list().forEach { file ->
        files.pushMap(Arguments.createMap().apply {
          putString("name", file.name)
          // Size and timestamp are sent as doubles because the bridge map has no long type.
          putDouble("size", file.length().toDouble())
          putDouble("timestamp", file.lastModified().toDouble())
        })
      }
      promise.resolve(files)
    } catch (error: Exception) {
      promise.reject("app_log_list_failed", "无法读取运行日志", error)
    }
  }

  @ReactMethod
  fun share(name: String, promise: Promise) {
    // Runs on the UI queue thread because it needs the current activity to start the chooser.
    context.runOnUiQueueThread {
      try {
        val activity = context.currentActivity ?: throw IllegalStateException("没有可用页面")
        val source = AppLogs.store.archive(name)
        // Exports go under the cache directory; a later export with the same archive name
        // overwrites the earlier zip.
        val dir = File(context.cacheDir, "app-log-exports").apply { mkdirs() }
        val archive = dir.resolve(AppLogs.store.archiveNameFor(name))
        // The zip holds exactly one entry, "app.log", copied from the store's archive file.
        ZipOutputStream(archive.outputStream()).use { output ->
          output.putNextEntry(ZipEntry("app.log"))
          source.inputStream().use { it.copyTo(output) }
          output.closeEntry()
        }
        // The authority is the package name plus ".applogs", and it must match a FileProvider
        // configured for the app, or getUriForFile throws and the promise is rejected.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.applogs", archive)
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = "application/zip"
          putExtra(Intent.EXTRA_STREAM, uri)
          // Setting clipData alongside EXTRA_STREAM lets the read-permission flag apply to the URI
          // for the receiving app.
          clipData = ClipData.newRawUri("APP 运行数据", uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "分享 APP 运行数据"))
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("app_log_share_failed", "无法分享运行日志", error)
      }
    }
  }
}
