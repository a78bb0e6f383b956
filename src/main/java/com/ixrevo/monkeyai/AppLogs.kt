/*
 * Acts as a process-wide singleton that owns this launch's log file and writes one JSON record per
 * line about app start, how the previous launch ended, and system events. start() must run before
 * anything else, because application and store are lateinit. It reads the version, classifies the
 * previous exit from the record saved in shared preferences plus the platform exit history, saves
 * the new record, and then registers memory, network and thermal listeners. Every event passes
 * through emit(), which stamps common fields and hands the line to AppLogStore with its size cap.
 */
package com.ixrevo.monkeyai

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import java.io.File
import java.util.UUID
import org.json.JSONObject

object AppLogs {
  private const val PREFS = "app-log-launch"
  private const val KEY_LAUNCH = "launch"

  lateinit var application: Application
    private set
  lateinit var store: AppLogStore
    private set
  /**
   * Fixed once per process: "l-" plus the first 12 hex characters of a random UUID. AppLogStore
   * uses 8 of these characters in the file name.
   */
  val launchId: String = "l-" + UUID.randomUUID().toString().replace("-", "").take(12)
  private val startedAt = System.currentTimeMillis()
  /**
   * Caches this launch's file. It stays null until start() or the first append() fills it.
   */
  private var current: File? = null
  private var appVersion = "unknown"
  private var build = "0"
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

  fun start(app: Application) {
    application = app
    store = AppLogStore(File(app.filesDir, "app-logs"))
    readVersion()
    current = store.current(launchId, startedAt)
    // Trims even when current() found an existing file and skipped its own trim.
    store.trim()
    // This must run before saveLaunch(), which overwrites the previous launch's record that it
    // reads.
    val previous = classifyPreviousLaunch()
    emit("app.start", "info", mapOf(
      "cold" to true,
      "last_exit" to previous,
      "process_start_ms" to startedAt,
      "build" to build,
    ))
    // "first_run" and "unknown" produce no summary.
    if (previous == "killed" || previous == "anr" || previous == "crash")
      emit("app.exit.summary", "warn", mapOf("reason" to previous, "timestamp" to startedAt))
    saveLaunch(previous)
    registerMemoryPressure()
    registerNetwork()
    registerThermal()
  }

  private fun readVersion() {
    runCatching {
      val info = application.packageManager.getPackageInfo(application.packageName, 0)
      appVersion = info.versionName ?: "unknown"
      build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toString() else @Suppress("DEPRECATION") info.versionCode.toString()
    }
  }

  private fun classifyPreviousLaunch(): String {
    val prefs = application.getSharedPreferences(PREFS, Application.MODE_PRIVATE)
    // No stored record means "first_run". Unparsable JSON, a missing or non-positive started_at,
    // or an unmapped exit reason all give "unknown".
    val raw = prefs.getString(KEY_LAUNCH, null) ?: return "first_run"
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return "unknown"
    val previousStart = json.optLong("started_at", 0L)
    if (previousStart <= 0L) return "unknown"
    return exitReasonSince(previousStart) ?: "unknown"
  }

  /**
   * Below API R this returns null. Otherwise it scans up to 10 recent exits, keeps only those
   * after since, and maps the latest one. Example: exits at 1000 and 5000 with since = 2000 leave
   * only 5000. Any exception or unmapped reason gives null.
   */
  private fun exitReasonSince(since: Long): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    return runCatching {
      val manager = application.getSystemService(ActivityManager::class.java)
      manager.getHistoricalProcessExitReasons(application.packageName, 0, 10)
        .filter { it.timestamp > since }
        .maxByOrNull { it.timestamp }
        ?.reason
        ?.let {
          when (it) {
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
            ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_OTHER -> "killed"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "killed"
            else -> null
          }
        }
    }.getOrNull()
  }

  private fun saveLaunch(exit: String) {
    runCatching {
      application.getSharedPreferences(PREFS, Application.MODE_PRIVATE).edit()
        .putString(KEY_LAUNCH, JSONObject().apply {
          put("launch_id", launchId)
          put("started_at", startedAt)
          put("version", appVersion)
          put("last_exit", exit)
        }.toString())
        .commit()
    }
  }

  fun append(lines: String): Boolean {
    // Calling this before start() throws, because store is lateinit.
    val file = current ?: store.current(launchId, startedAt).also { current = it }
    return store.append(file, lines, AppLogStore.MAX_BYTES)
  }

  fun currentName(): String {
    val file = current ?: store.current(launchId, startedAt).also { current = it }
    return file.name
  }

  /**
   * Any exception is swallowed and append()'s result is discarded, so logging never fails the
   * caller.
   */
  fun emit(event: String, level: String, fields: Map<String, Any?>) {
    runCatching {
      val json = JSONObject()
      json.put("ts", System.currentTimeMillis())
      json.put("event", event)
      json.put("level", level)
      json.put("scope", "native")
      json.put("launch_id", launchId)
      json.put("platform", "android")
      json.put("os_version", Build.VERSION.RELEASE ?: "unknown")
      json.put("app_version", appVersion)
      json.put("build", build)
      // Null values are skipped. A field key that matches a common key, such as "build", replaces
      // the stamped value.
      fields.forEach { (key, value) -> if (value != null) json.put(key, value) }
      append(json.toString())
    }
  }

  private fun registerMemoryPressure() {
    application.registerComponentCallbacks(object : ComponentCallbacks2 {
      override fun onTrimMemory(level: Int) {
        val info = ActivityManager.MemoryInfo()
        // If getMemoryInfo fails, info keeps its defaults and the event still goes out.
        runCatching { application.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info) }
        emit("sys.memory.pressure", "warn", mapOf(
          "level" to level,
          "level_name" to trimLevelName(level),
          "avail_mb" to info.availMem / (1024 * 1024),
          "low" to info.lowMemory,
        ))
      }

      override fun onConfigurationChanged(newConfig: Configuration) = Unit
      override fun onLowMemory() = Unit
    })
  }

  /**
   * Levels are checked from highest to lowest, so a level between two constants takes the lower
   * name. For example, RUNNING_MODERATE falls through to "running".
   */
  private fun trimLevelName(level: Int): String = when {
    level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "complete"
    level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "moderate"
    level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "background"
    level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
    level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "running_low"
    else -> "running"
  }

  private fun registerNetwork() {
    runCatching {
      val manager = application.getSystemService(ConnectivityManager::class.java) ?: return
      // This reads the current active network rather than the callback's argument, so each event
      // describes the overall default state. Wi-Fi wins over cellular, and cellular over ethernet.
      fun report() {
        val network = manager.activeNetwork
        val caps = network?.let { manager.getNetworkCapabilities(it) }
        emit("sys.network.change", "info", mapOf(
          "type" to when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
          },
          "metered" to (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false),
          "vpn" to (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true),
        ))
      }
      val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = report()
        override fun onLost(network: Network) = report()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = report()
      }
      // Holds a reference to the callback passed to registerDefaultNetworkCallback.
      networkCallback = callback
      manager.registerDefaultNetworkCallback(callback)
    }
  }

  private fun registerThermal() {
    // The thermal status listener requires API Q, so older devices log no thermal events.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    runCatching {
      val manager = application.getSystemService(PowerManager::class.java) ?: return
      val listener = PowerManager.OnThermalStatusChangedListener { status ->
        emit("sys.thermal", "info", mapOf(
          "state" to thermalName(status),
          "low_power" to manager.isPowerSaveMode,
        ))
      }
      thermalListener = listener
      manager.addThermalStatusListener(listener)
    }
  }

  private fun thermalName(status: Int): String = when (status) {
    // NONE and LIGHT both count as "nominal". Codes not listed here map to "unknown".
    PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT -> "nominal"
    PowerManager.THERMAL_STATUS_MODERATE -> "fair"
    PowerManager.THERMAL_STATUS_SEVERE -> "serious"
    PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_EMERGENCY, PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
    else -> "unknown"
  }
}
