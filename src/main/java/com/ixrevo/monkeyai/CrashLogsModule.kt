/*
 * Exposes crash logs to React Native as the module "MonkeyCrashLogs". JS errors are written
 * synchronously through CrashLogs.capture. Listing runs collect on the shared worker thread and
 * resolves a promise. Sharing checks an archive name that came from the list, then opens a chooser
 * for the zip through a content URI.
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

class CrashLogsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "MonkeyCrashLogs"

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun captureJS(stack: String, fatal: Boolean): Boolean = runCatching {
        CrashLogs.capture(if (fatal) "js-fatal" else "js-error", stack)
    }.isSuccess

    @ReactMethod
    fun list(promise: Promise) {
        // Runs on the CrashLogs worker, so it cannot race with the startup collection.
        CrashLogs.worker.execute {
            try {
                val array = Arguments.createArray()
                CrashLogs.store.collect().forEach { file ->
                    array.pushMap(Arguments.createMap().apply {
                        putString("name", file.name)
                        // Size and timestamp are sent as doubles because the bridge map has no
                        // long type.
                        putDouble("size", file.length().toDouble())
                        putDouble("timestamp", file.lastModified().toDouble())
                    })
                }
                promise.resolve(array)
            } catch (error: Exception) {
                promise.reject("crash_list_failed", "无法读取崩溃日志", error)
            }
        }
    }

    @Suppress("DEPRECATION")
    @ReactMethod
    fun share(name: String, promise: Promise) {
        // Runs on the UI thread because it starts an activity.
        context.runOnUiQueueThread {
            try {
                val activity = context.currentActivity ?: throw IllegalStateException("没有可用页面")
                // Throws for a malformed or missing name, and the rejection below reports it.
                val archive = CrashLogs.store.archive(name)
                // The authority must match a FileProvider declared as "<package>.crashlogs" that
                // covers this folder, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.crashlogs", archive)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // ClipData plus the read flag let the receiving app open the URI.
                    clipData = ClipData.newRawUri("崩溃日志", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(intent, "分享崩溃日志"))
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject("crash_share_failed", "无法分享崩溃日志", error)
            }
        }
    }
}
