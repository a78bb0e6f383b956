/*
 * Stores crash reports as files, first as JSON records in a pending subfolder and then as zip
 * archives beside it. capture writes a record through a temporary file and renames it, so a
 * half-written record never carries the .json extension. collect turns every pending record into a
 * zip that holds a single report.json entry. Both steps keep only the newest MAX_ARCHIVES files,
 * ordered by records. archive resolves a caller-supplied name to an existing zip only after
 * checking its shape, and it is the only member without @Synchronized.
 */
package com.ixrevo.monkeyai

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CrashArchiveStore(private val directory: File) {
    companion object {
        const val MAX_ARCHIVES = 10
        const val MAX_RECORD_CHARS = 1048576
    }
    private val pending = File(directory, "pending")

    /**
     * timestamp becomes both the name prefix and the file's modified time, so records sorts by
     * capture time. Longer text throws IllegalArgumentException after the folder is created; a
     * failed rename throws IllegalStateException and leaves the .tmp file in place.
     */
    @Synchronized fun capture(text: String, timestamp: Long = System.currentTimeMillis()) {
        pending.mkdirs()
        require(text.length <= MAX_RECORD_CHARS)
        val name = "$timestamp-${UUID.randomUUID()}"
        val temporary = File(pending, "$name.tmp")
        temporary.writeText(text)
        val record = File(pending, "$name.json")
        check(temporary.renameTo(record))
        record.setLastModified(timestamp)
        // After an 11th record is written, drop(10) skips the ten newest and deletes the oldest.
        records(pending, "json").drop(MAX_ARCHIVES).forEach { it.delete() }
    }

    /**
     * Returns at most ten zips, newest first, and deletes any beyond that; the source is deleted
     * only after the zip has been renamed into place.
     */
    @Synchronized fun collect(): List<File> {
        directory.mkdirs()
        records(pending, "json").forEach { source ->
            val archive = File(directory, "crash-${source.nameWithoutExtension}.zip")
            val temporary = File(directory, "${archive.name}.tmp")
            try {
                ZipOutputStream(FileOutputStream(temporary)).use { output ->
                    output.putNextEntry(ZipEntry("report.json"))
                    source.inputStream().use { it.copyTo(output) }
                    output.closeEntry()
                }
                check(temporary.renameTo(archive))
                // Record names start with the capture timestamp.
                archive.setLastModified(source.name.substringBefore('-').toLongOrNull() ?: source.lastModified())
                source.delete()
            } finally {
                // After a successful rename the temporary file no longer exists, so this deletes
                // something only when zipping or renaming failed.
                temporary.delete()
            }
        }
        val archives = records(directory, "zip")
        archives.drop(MAX_ARCHIVES).forEach { it.delete() }
        return archives.take(MAX_ARCHIVES)
    }

    fun archive(name: String): File {
        // The pattern matches names built by collect, "crash-<timestamp>-<uuid>.zip", and rejects
        // any name with a path separator.
        require(Regex("crash-[0-9]+-[a-fA-F0-9-]+\\.zip").matches(name))
        val file = File(directory, name)
        require(file.isFile)
        return file
    }

    // Newest first; ties ordered by name, descending.
    private fun records(dir: File, extension: String) = (dir.listFiles() ?: emptyArray())
        .filter { it.isFile && it.extension == extension }
        .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
}
