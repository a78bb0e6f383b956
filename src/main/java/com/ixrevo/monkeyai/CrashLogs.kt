/*
 * Captures crash information into a CrashArchiveStore rooted at filesDir/crash-logs and packs it
 * for sharing. start must run first, because store and application are lateinit. It installs an
 * uncaught-exception handler, then queues exit-reason collection and archiving on the single
 * worker thread, which the bridge module also uses for listing. Records arrive by three paths:
 * Java exceptions through the handler, past process exits through collectExits, and JS errors
 * through capture.
 */
package com.ixrevo.monkeyai

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import org.json.JSONObject

object CrashLogs {
    lateinit var store: CrashArchiveStore
        private set
    private lateinit var application: Application
    /**
     * One thread, so startup collection and later list calls run one at a time in submission
     * order.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()

    fun start(app: Application) {
        application = app
        store = CrashArchiveStore(File(app.filesDir, "crash-logs"))
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // runCatching ensures a failure while recording still reaches the previous handler, or the
        // kill when there is none.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Keeps up to five exceptions along the cause chain, each with at most 100 frames.
                val stack = generateSequence(error) { it.cause }.take(5).joinToString("\n") {
                    "${it.javaClass.name}\n${it.stackTrace.take(100).joinToString("\n")}"
                }
                capture("android-exception", stack)
                AppLogs.emit("app.crash", "error", mapOf("kind" to "android-exception", "fatal" to true))
            }
            if (defaultHandler == null) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            } else defaultHandler.uncaughtException(thread, error)
        }
        worker.execute {
            runCatching { collectExits() }
            runCatching { store.collect() }
        }
    }

    /**
     * Builds a schemaVersion 1 JSON record from package and device info; the stack is cut to
     * 200,000 characters, below the store's character limit.
     */
    fun capture(kind: String, stack: String, timestamp: Long = System.currentTimeMillis()) {
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        val record = JSONObject().apply {
            put("schemaVersion", 1)
            put("platform", "android"); put("kind", kind); put("timestamp", timestamp)
            put("version", info.versionName)
            // longVersionCode exists only from API 28; older devices fall back to the deprecated
            // int code.
            put("build", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode)
            put("osVersion", Build.VERSION.RELEASE); put("model", Build.MODEL)
            put("stack", stack.take(200_000))
        }
        store.capture(record.toString(), timestamp)
    }

    private fun collectExits() {
        // getHistoricalProcessExitReasons needs API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val preferences = application.getSharedPreferences("crash-log-exits", Context.MODE_PRIVATE)
        // First run only records the starting point; older exits are ignored.
        if (!preferences.contains("since")) {
            preferences.edit().putLong("since", System.currentTimeMillis()).commit()
            return
        }
        // Only exits newer than this stored timestamp are considered, so each exit is reported
        // once.
        var since = preferences.getLong("since", 0)
        val activityManager = application.getSystemService(ActivityManager::class.java)
        // Asks for at most ten recent exits and handles them oldest first.
        activityManager.getHistoricalProcessExitReasons(application.packageName, 0, 10)
            .filter { it.timestamp > since }
            .sortedBy { it.timestamp }
            .forEach { exit ->
                if (exit.reason == ApplicationExitInfo.REASON_CRASH ||
                    exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    exit.reason == ApplicationExitInfo.REASON_ANR
                ) {
                    // The record takes the exit's own timestamp, so archives sort by when the exit
                    // happened.
                    capture(
                        "android-exit",
                        "reason=${exit.reason}; status=${exit.status}; importance=${exit.importance}",
                        exit.timestamp
                    )
                    val kind = when (exit.reason) {
                        ApplicationExitInfo.REASON_CRASH -> "java-crash"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash"
                        ApplicationExitInfo.REASON_ANR -> "anr"
                        else -> "exception"
                    }
                    AppLogs.emit("app.crash", "error", mapOf(
                        "kind" to kind, "fatal" to true,
                        "importance" to exit.importance, "timestamp" to exit.timestamp
                    ))
                }
                // Advances for every exit, including reasons that are not recorded; for example,
                // with since=100 and exits at 90, 120 and 150, only 120 and 150 are handled and
                // since becomes 150.
                since = maxOf(since, exit.timestamp)
            }
        // commit writes synchronously, which is acceptable here because this runs on the worker
        // thread.
        preferences.edit().putLong("since", since).commit()
    }
}
