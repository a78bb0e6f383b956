/*
 * Keeps per-launch log files named app-<13-digit start time>-<launch suffix>.log in one directory,
 * appends lines to them under one shared lock with a byte cap, and deletes all but the newest
 * MAX_FILES files. current() creates a launch's file and trims only when that file is new.
 * append() reports failure as false instead of throwing. The start time is zero-padded to 13
 * digits, so sorting names in descending order puts the newest launches first; list(), trim() and
 * displayTime() all depend on that.
 */
package com.ixrevo.monkeyai

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class AppLogStore(private val directory: File) {
  private val lock = Any()

  fun fileFor(launchId: String, startedAt: Long): File {
    directory.mkdirs()
    val stamp = String.format(Locale.US, "%013d", startedAt)
    // Example: "l-3f2a9c1b7d4e" loses its prefix and keeps "3f2a9c1b". An id that ends up empty
    // yields "unknown".
    val suffix = launchId.removePrefix("l-").replace("-", "").take(8).ifEmpty { "unknown" }
    return File(directory, "app-${stamp}-$suffix.log")
  }

  fun append(file: File, lines: String, limitBytes: Long): Boolean = synchronized(lock) {
    runCatching {
      directory.mkdirs()
      if (!file.exists()) file.createNewFile()
      // The size check runs before writing, so one write can cross the limit. Only that write adds
      // the truncation record, because every later call returns false at this point.
      if (file.length() >= limitBytes) return false
      file.appendText("$lines\n")
      file.setLastModified(System.currentTimeMillis())
      if (file.length() >= limitBytes) file.appendText("${truncatedRecord(limitBytes)}\n")
      true
    }.getOrDefault(false)
  }

  private fun truncatedRecord(limitBytes: Long): String = JSONObject().apply {
    put("ts", System.currentTimeMillis())
    put("event", "log.truncated")
    put("level", "warn")
    put("scope", "applog")
    put("reason", "size_limit")
    put("bytes", limitBytes)
  }.toString()

  fun current(launchId: String, startedAt: Long): File {
    val file = fileFor(launchId, startedAt)
    if (!file.exists()) {
      runCatching { directory.mkdirs(); file.createNewFile() }.getOrNull()
      trim()
    }
    return file
  }

  fun list(): List<File> {
    directory.mkdirs()
    return directory.listFiles().orEmpty()
      .filter { it.isFile && it.name.startsWith("app-") && it.name.endsWith(".log") }
      .sortedByDescending { it.name }
  }

  fun trim() {
    // With 25 matching files, the 20 newest by name are kept and the 5 oldest are deleted. A
    // failed delete is ignored.
    list().drop(MAX_FILES).forEach { runCatching { it.delete() } }
  }

  fun archive(name: String): File {
    // The pattern admits no path separators, so the resolved file always sits directly inside
    // directory. A mismatch or a missing file throws IllegalArgumentException.
    require(Regex("""app-[0-9]{13}-[A-Za-z0-9]+\.log""").matches(name))
    val file = File(directory, name)
    require(file.isFile)
    return file
  }

  fun archiveNameFor(name: String): String = name.removeSuffix(".log") + ".zip"

  companion object {
    const val MAX_FILES = 20
    const val MAX_BYTES = 2L * 1024L * 1024L

    fun displayTime(file: File): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
      .format(Date(startOf(file)))

    /**
     * "app-1700000000000-3f2a9c1b.log" yields 1700000000000. A name whose first segment is not
     * numeric falls back to the file's modification time.
     */
    private fun startOf(file: File): Long = file.name.removePrefix("app-")
      .substringBefore('-').toLongOrNull() ?: file.lastModified()
  }
}
