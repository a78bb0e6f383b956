/*
 * Connects React Native JS to Android file work: it picks documents or images through system
 * pickers, hashes picked sources and uploads them in chunks with HTTP PUT, downloads documents to
 * a user-chosen place or to the cache for viewing, and measures or clears the app's file
 * directories. Pick and save requests store their promise in fields, and onActivityResult settles
 * it later; the constructor registers that callback. Network and disk work runs on new threads
 * that settle promises directly. Progress reaches JS as device events: MonkeyFileUploadProgress
 * for uploads and MonkeyDocumentProgress for downloads.
 */
package com.ixrevo.monkeyai

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

// Native file handling kept off the JS thread:
//   - streaming an upload in fixed-size chunks from a `content://` source;
//   - picking an attachment, downloading and opening documents, and managing
//     the app's file caches.
// After each chunk the server reports the accepted Upload-Offset and the next
// chunk continues from there.
class FileTransferModule(
    context: ReactApplicationContext
) : ReactContextBaseJavaModule(context), ActivityEventListener {

    /**
     * Limits and request codes shared by every method; upload rejects values outside these bounds
     * before it starts any thread.
     */
    companion object {
        // A small fixed memory bound: one buffer, never the whole file.
        private const val DEFAULT_CHUNK_BYTES = 512L * 1024L
        /**
         * Upper bound for the caller's chunkBytes. The chunk buffer is allocated as
         * chunkBytes.toInt(), so this cap bounds memory per upload and keeps that conversion in
         * range.
         */
        private const val MAX_CHUNK_BYTES = 1024L * 1024L
        /**
         * Any upload whose declared size is above 64 MiB is rejected synchronously in upload.
         */
        private const val MAX_FILE_BYTES = 64L * 1024L * 1024L
        /**
         * Connect timeout for each upload chunk connection; the download paths use their own
         * 20-second literal instead.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * Read timeout shared by upload chunks and all three download paths.
         */
        private const val IO_TIMEOUT_MS = 60_000
        /**
         * Read size used by digest while it streams the whole source through SHA-256.
         */
        private const val DIGEST_BUFFER_BYTES = 64 * 1024

        // Emitted with an absolute sent/total after each chunk.
        private const val UPLOAD_PROGRESS_EVENT = "MonkeyFileUploadProgress"

        /**
         * Both picker flows share this code, and pendingKind tells their results apart in
         * onActivityResult.
         */
        private const val REQUEST_PICK = 19777
        /**
         * Results for any code other than these two are ignored by onActivityResult.
         */
        private const val REQUEST_SAVE = 19795

        // Staged files older than a day are removed.
        private const val OPENED_TTL_MS = 24L * 60 * 60 * 1000

        /**
         * Extensions kept when a picked image is copied; any other extension, or none at all, is
         * replaced with jpg.
         */
        private val IMAGE_SUFFIXES = setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "bmp")
    }

    /**
     * Lets onActivityResult choose between the avatar copy (IMAGE) and the general attachment
     * handling (FILE) for a REQUEST_PICK result.
     */
    private enum class PickKind { FILE, IMAGE }

    // Only one remote document is opened at a time.
    @Volatile
    private var openPending = false

    // A single picker at a time: a second request while one is open is rejected
    // rather than queued, so callers stay simple.
    private var pendingPick: Promise? = null
    /**
     * Set together with pendingPick; onActivityResult reads it and then clears it.
     */
    private var pendingKind: PickKind? = null
    /**
     * Holds a download until the save picker returns. While it is non-null, downloadDocument
     * rejects further calls.
     */
    private var pendingSave: Download? = null

    /**
     * Registering is what routes REQUEST_PICK and REQUEST_SAVE results to onActivityResult;
     * without it the stored promises would never settle.
     */
    init {
        context.addActivityEventListener(this)
    }

    override fun getName(): String = "MonkeyFileTransfer"

    /**
     * Opens the system document picker for any type. onActivityResult later resolves with a
     * descriptor map, or with null if the user cancels.
     */
    @ReactMethod
    fun pick(promise: Promise) {
        // The picker has to be launched from a foreground activity; when there is none, the call
        // is rejected at once.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("uploads_unavailable", "当前没有可用的界面")
            return
        }
        if (pendingPick != null) {
            promise.reject("upload_busy", "已有文件选择器在打开")
            return
        }
        // The promise is stored before launch so the result callback can find it. It is cleared
        // again if launch throws, so later picks are not refused as busy.
        pendingPick = promise
        pendingKind = PickKind.FILE
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Accepts every MIME type; content is checked with isImage only after the pick.
            type = "*/*"
            // Together with takePersistableUriPermission in onActivityResult, this lets the
            // returned URI stay readable for streaming later.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivityForResult(intent, REQUEST_PICK)
        } catch (error: Exception) {
            pendingPick = null
            promise.reject("uploads_unavailable", error.message)
        }
    }

    // Pick an image, copy it into private storage, and return a file:// URI.
    // Used for avatars.
    @ReactMethod
    fun pickImage(promise: Promise) {
        // Same activity and busy checks as pick, since both share pendingPick.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("uploads_unavailable", "当前没有可用的界面")
            return
        }
        if (pendingPick != null) {
            promise.reject("upload_busy", "已有选择器在打开")
            return
        }
        // IMAGE kind makes onActivityResult copy the result into the avatars directory instead of
        // describing it in place.
        pendingPick = promise
        pendingKind = PickKind.IMAGE
        // The system photo picker exists from Android 13; fall back to
        // GET_CONTENT on older versions.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
        } else {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
            }
        }
        try {
            activity.startActivityForResult(intent, REQUEST_PICK)
        } catch (error: Exception) {
            // Both fields are cleared so a failed launch leaves no stale pick state behind.
            pendingPick = null
            pendingKind = null
            promise.reject("uploads_unavailable", error.message)
        }
    }

    // Copy a picked image into this app's private files directory so it stays
    // readable after the picker is gone. Returns a file:// URI JS can use
    // directly as an `<Image>` source and pass to the upload path.
    private fun copyIntoPrivateStorage(
        uri: Uri,
        directory: String = "avatars"
    ): WritableMap {
        // describe supplies the display name. The suffix is kept only if it is in IMAGE_SUFFIXES:
        // "Photo.HEIC" gives "heic", while "scan.tiff" or a name with no dot gives "jpg".
        val info = describe(uri)
        val original = info.getString("name") ?: "image.jpg"
        val suffix = original.substringAfterLast('.', "").lowercase()
            .takeIf { it in IMAGE_SUFFIXES } ?: "jpg"
        // mkdirs creates the directory on first use and does nothing when it already exists.
        val dir = File(reactApplicationContext.filesDir, directory).apply { mkdirs() }
        // A random UUID name means repeated picks of the same image never overwrite each other;
        // the original name is still returned under "name".
        val destination = File(dir, "${UUID.randomUUID()}.$suffix")
        // A null stream becomes an exception, which both callers turn into a rejection or a
        // fallback.
        val input = reactApplicationContext.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("读不到选中的图片")
        input.use { source ->
            destination.outputStream().use { out -> source.copyTo(out) }
        }
        // The reported size is the length of the copy, not the size the provider reports.
        return Arguments.createMap().apply {
            putString("uri", Uri.fromFile(destination).toString())
            putString("name", original)
            putDouble("size", destination.length().toDouble())
        }
    }

    /**
     * Any provider error while reading the MIME type counts as "not an image", which routes the
     * pick to describe instead of a copy.
     */
    private fun isImage(uri: Uri): Boolean {
        val mime = try {
            reactApplicationContext.contentResolver.getType(uri)
        } catch (_: Exception) {
            null
        }
        return mime != null && mime.startsWith("image/")
    }

    /**
     * Hashes the whole source with SHA-256 on a new thread and resolves with a 64-character
     * lowercase hex string.
     */
    @ReactMethod
    fun digest(uri: String, promise: Promise) {
        Thread {
            try {
                val hash = MessageDigest.getInstance("SHA-256")
                openStream(uri).use { input ->
                    val buffer = ByteArray(DIGEST_BUFFER_BYTES)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        hash.update(buffer, 0, read)
                    }
                }
                // Each byte is masked to 0..255 and written as two hex digits; for example, byte
                // -1 becomes 0xff and then "ff".
                promise.resolve(
                    hash.digest().joinToString(separator = "") { byte ->
                        "%02x".format(byte.toInt() and 0xff)
                    }
                )
            } catch (error: Exception) {
                // Every failure is reported with this one code, including the UploadFailure that
                // openStream throws.
                promise.reject("upload_source_unavailable", error.message)
            }
        }.start()
    }

    /**
     * Checks options on the calling thread, then runs transfer on a worker. It resolves with
     * {offset, total} once the server has accepted everything up to size.
     */
    @ReactMethod
    fun upload(options: ReadableMap, promise: Promise) {
        val uri = options.optionalString("uri")
        val url = options.optionalString("url")
        val token = options.optionalString("token")
        val sessionId = options.optionalString("sessionId")
        val uploadId = options.optionalString("uploadId")
        // JS numbers arrive as doubles and are truncated with toLong. A missing size becomes -1
        // and is rejected below.
        val size = if (options.hasKey("size")) options.getDouble("size").toLong() else -1L
        // A non-zero offset resumes a partial upload; transfer skips that many source bytes first.
        val offset = if (options.hasKey("offset")) options.getDouble("offset").toLong() else 0L
        val chunkBytes = if (options.hasKey("chunkBytes")) {
            options.getDouble("chunkBytes").toLong()
        } else {
            DEFAULT_CHUNK_BYTES
        }
        // optionalString maps both a missing key and an explicit null to null, so this check
        // covers both cases.
        if (uri == null || url == null || token == null || sessionId == null || uploadId == null) {
            promise.reject("invalid_upload_request", "缺少上传参数")
            return
        }
        // offset equal to size is allowed. transfer then sends no chunk, emits one progress event
        // and resolves straight away with offset == total.
        if (size < 0 || size > MAX_FILE_BYTES || offset < 0 || offset > size) {
            promise.reject("invalid_upload_request", "文件大小或偏移不合法")
            return
        }
        // For example, chunkBytes 0 or 2 MiB is rejected here, which keeps the buffer between 1
        // byte and 1 MiB.
        if (chunkBytes < 1 || chunkBytes > MAX_CHUNK_BYTES) {
            promise.reject("invalid_upload_request", "分块大小不合法")
            return
        }

        // Stream on a worker thread; the bridge thread must never block on I/O.
        Thread {
            try {
                promise.resolve(
                    transfer(
                        uri,
                        url,
                        token,
                        sessionId,
                        uploadId,
                        size,
                        offset,
                        chunkBytes
                    )
                )
            } catch (failure: UploadFailure) {
                // UploadFailure carries its own code, such as an errorCode result; any other
                // exception becomes upload_transfer_failed.
                promise.reject(failure.code, failure.message)
            } catch (error: Exception) {
                promise.reject("upload_transfer_failed", error.message)
            }
        }.start()
    }

    /**
     * Sends [initialOffset, size) one PUT per chunk. Each server reply decides where the next
     * chunk starts, and one source stream is kept open and reopened only when that start differs
     * from where reading stopped.
     */
    private fun transfer(
        uri: String,
        url: String,
        token: String,
        sessionId: String,
        uploadId: String,
        size: Long,
        initialOffset: Long,
        chunkBytes: Long
    ): WritableMap {
        // One reusable buffer for all chunks; its size was already limited to MAX_CHUNK_BYTES in
        // upload.
        val buffer = ByteArray(chunkBytes.toInt())
        var offset = initialOffset
        // The first event shows the resume position before any byte is sent.
        emitProgress(uploadId, offset, size)

        var input = openStream(uri)
        try {
            // Moves the stream to the resume point; a source shorter than offset fails here with
            // upload_source_changed.
            skipFully(input, offset)
            while (offset < size) {
                // The last chunk is shorter. For example, with size 1,200,000, chunk 524,288 and
                // offset 1,048,576, want is 151,424.
                val want = minOf(chunkBytes, size - offset).toInt()
                // A short but non-empty read at EOF is still sent as a chunk; only a read of zero
                // bytes stops the upload.
                val read = readFully(input, buffer, want)
                if (read <= 0) {
                    // The source shrank under us: fail this send rather than loop.
                    throw UploadFailure("upload_source_changed", "文件在读取过程中变短了")
                }

                // A new connection is opened per chunk, so each request carries its own
                // Upload-Offset and fixed length.
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "PUT"
                connection.doOutput = true
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = IO_TIMEOUT_MS
                // The body is streamed with an exact Content-Length equal to the bytes read,
                // rather than being buffered by the connection.
                connection.setFixedLengthStreamingMode(read)
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Upload-Session-ID", sessionId)
                // Tells the server where in the file this chunk's bytes belong.
                connection.setRequestProperty("Upload-Offset", offset.toString())
                connection.setRequestProperty("Content-Type", "application/octet-stream")

                // Apply the app's TLS trust to HTTPS connections.
                if (connection is HttpsURLConnection) {
                    TlsTrust.applyTo(connection, reactApplicationContext)
                }

                try {
                    connection.outputStream.use { it.write(buffer, 0, read) }
                    // Reading responseCode completes the request and waits for the server's reply.
                    val status = connection.responseCode

                    // Only 204 counts as success; any other status, 200 included, goes through
                    // errorCode.
                    if (status != HttpURLConnection.HTTP_NO_CONTENT) {
                        val code = errorCode(connection, status)
                        throw UploadFailure(code, "上传返回 HTTP $status")
                    }
                    // A missing or unparsable header means the whole chunk was accepted. For
                    // example, if offset is 0, read is 524,288 and the header says 262,144, the
                    // source is reopened and skipped to 262,144, and the next chunk resends from
                    // there.
                    val next = connection.getHeaderField("Upload-Offset")?.toLongOrNull() ?: (offset + read)
                    // The next chunk starts where the server says, so the source is read again
                    // from there when that is not where this chunk ended.
                    if (next != offset + read) {
                        // InputStream cannot rewind, so repositioning means closing the stream and
                        // opening it again from the start.
                        input.close()
                        input = openStream(uri)
                        skipFully(input, next)
                    }
                    offset = next
                } catch (failure: Throwable) {
                    // The connection is released on any throwable, including Errors, before the
                    // failure travels up to upload's catch blocks.
                    connection.disconnect()
                    throw failure
                }
                connection.disconnect()
                // Progress reports the server-confirmed offset, not the number of bytes read.
                emitProgress(uploadId, offset, size)
            }
        } finally {
            // Closes whichever stream is current, including one reopened after a repositioning.
            input.close()
        }

        return Arguments.createMap().apply {
            putDouble("offset", offset.toDouble())
            putDouble("total", size.toDouble())
        }
    }

    // The server names the failure in a JSON body; otherwise map the HTTP
    // status to a stable code.
    private fun errorCode(connection: HttpURLConnection, status: Int): String {
        val body = try {
            (connection.errorStream ?: connection.inputStream)?.bufferedReader()?.use { it.readText() }
        } catch (_: Exception) {
            null
        }
        val named = body?.let {
            // Finds the first "code":"..." pair anywhere in the text without parsing JSON, so a
            // nested {"error":{"code":"upload_expired"}} also yields upload_expired.
            Regex("\"code\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.getOrNull(1)
        }
        if (named != null) return named
        // Used only when the body names no code; for example, 409 with an empty body gives
        // upload_offset_mismatch.
        return when (status) {
            409 -> "upload_offset_mismatch"
            410 -> "upload_expired"
            404 -> "upload_not_found"
            403, 401 -> "upload_storage_unavailable"
            413 -> "upload_too_large"
            429 -> "upload_busy"
            else -> "upload_transfer_failed"
        }
    }

    /**
     * Builds {uri, name, size} for a content URI. The name starts from the last path segment, and
     * the provider's OpenableColumns values override it when they are present.
     */
    private fun describe(uri: Uri): WritableMap {
        // For example, a last segment of "primary:Download/a.pdf" gives "a.pdf"; a URI with no
        // segments gives "file".
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        var size = -1L
        reactApplicationContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Each column is checked for being missing or null, so a provider that omits one
                // keeps the fallback value.
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    name = cursor.getString(nameIndex)
                }
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }
        // When the provider gives no size, the descriptor length is tried. That length can itself
        // be unknown (-1), and upload then rejects that size.
        if (size < 0) {
            reactApplicationContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                size = descriptor.length
            }
        }
        return Arguments.createMap().apply {
            putString("uri", uri.toString())
            putString("name", name)
            putDouble("size", size.toDouble())
        }
    }

    /**
     * Every source read goes through here; a null stream from the resolver becomes
     * upload_source_unavailable.
     */
    private fun openStream(uri: String): InputStream {
        return reactApplicationContext.contentResolver.openInputStream(Uri.parse(uri))
            ?: throw UploadFailure("upload_source_unavailable", "读不到这个文件")
    }

    /**
     * Skips exactly count bytes, or throws upload_source_changed if the source ends first.
     */
    private fun skipFully(input: InputStream, count: Long) {
        var remaining = count
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else {
                // skip() may legitimately return 0; read one byte to make progress.
                if (input.read() < 0) {
                    throw UploadFailure("upload_source_changed", "文件在读取过程中变短了")
                }
                remaining -= 1
            }
        }
    }

    // InputStream.read() may return fewer bytes than asked; a chunk must be a
    // single complete slice, so keep reading until the buffer is full or EOF.
    private fun readFully(input: InputStream, buffer: ByteArray, want: Int): Int {
        // The result is below want only at EOF, and 0 means the stream was already at its end.
        var filled = 0
        while (filled < want) {
            val read = input.read(buffer, filled, want - filled)
            if (read < 0) break
            filled += read
        }
        return filled
    }

    /**
     * Sends absolute byte counts, so JS can show progress without adding up the deltas itself.
     */
    private fun emitProgress(uploadId: String, sent: Long, total: Long) {
        val payload = Arguments.createMap().apply {
            putString("uploadId", uploadId)
            putDouble("sent", sent.toDouble())
            putDouble("total", total.toDouble())
        }
        // Emit on the UI queue so the bridge is touched from a known thread.
        reactApplicationContext.runOnUiQueueThread {
            reactApplicationContext.emitDeviceEvent(UPLOAD_PROGRESS_EVENT, payload)
        }
    }

    /**
     * Returns null for a missing or explicitly null key, so callers need only one null check.
     */
    private fun ReadableMap.optionalString(key: String): String? {
        return if (hasKey(key) && !isNull(key)) getString(key) else null
    }

    // --- Download ----------------------------------------------------------

    private class UploadFailure(val code: String, message: String? = null) : Exception(message ?: code)

    /**
     * Holds a save request between downloadDocument and the save picker's result; onActivityResult
     * settles its promise from a worker thread.
     */
    private data class Download(
        val url: String,
        val id: String,
        val authorization: String,
        val promise: Promise
    )

    // Let the user pick where the download goes, then stream it there. Resolves
    // to the destination's uri and path, or null when the user cancelled.
    @ReactMethod
    fun downloadDocument(name: String, url: String, transferId: String, authorization: String, promise: Promise) {
        /**
         * Only one save may be in progress: a missing activity or an outstanding save is rejected
         * here.
         */
        val activity = reactApplicationContext.currentActivity
        if (activity == null || pendingSave != null) {
            promise.reject("save_unavailable", "无法打开文件选择器")
            return
        }
        try {
            // Stored before launch so onActivityResult can find the request; it is cleared again
            // if the launch throws.
            pendingSave = Download(url, transferId, authorization, promise)
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // The MIME type comes from the extension: "report.PDF" gives application/pdf,
                // while an unknown extension or no dot gives application/octet-stream.
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                type = mime ?: "application/octet-stream"
                // Suggests the original name as the file name in the save picker.
                putExtra(Intent.EXTRA_TITLE, name)
            }
            activity.startActivityForResult(intent, REQUEST_SAVE)
        } catch (error: Exception) {
            pendingSave = null
            promise.reject("save_failed", error)
        }
    }

    // Hand the stored document back to the system: `share` opens the share
    // sheet; otherwise the system document picker is opened at its location.
    @ReactMethod
    fun documentAction(value: String, share: Boolean, promise: Promise) {
        // Any failure below, such as a non-content URI, no activity or no matching app, is
        // rejected with the code "unavailable".
        try {
            val parsed = Uri.parse(value)
            require(parsed.scheme == "content")
            val mime = reactApplicationContext.contentResolver.getType(parsed)
                ?: "application/octet-stream"
            val activity = requireNotNull(reactApplicationContext.currentActivity)
            val intent = if (share) {
                Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, parsed)
                    // ClipData carries the URI so the read-grant flag applies to the shared
                    // stream.
                    clipData = ClipData.newRawUri("file", parsed)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                locateIntent(parsed)
            }
            activity.startActivity(
                if (share) Intent.createChooser(intent, null) else intent
            )
            // Resolves as soon as the activity starts, not when the user finishes with it.
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("unavailable", error)
        }
    }

    /**
     * On API 26 and above, the picker opens at the document's location through EXTRA_INITIAL_URI;
     * on older versions it opens at its default location.
     */
    private fun locateIntent(uri: Uri): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // Download a document into the app cache and offer it to another app's
    // viewer.
    @ReactMethod
    fun openRemoteDocument(name: String, url: String, transferId: String, authorization: String, promise: Promise) {
        // Downloads to a staging file in cache/opened on a worker thread, then opens a chooser of
        // other apps' viewers for it.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("unavailable", "当前没有可用的界面")
            return
        }
        // Checked and set on the calling thread, and reset by the worker before it settles the
        // promise (and in its finally). @Volatile makes that reset visible here.
        if (openPending) {
            promise.reject("busy", "已有文件在打开")
            return
        }
        // Set before the worker starts, so a second call made while the download runs is rejected
        // as busy.
        openPending = true
        Thread {
            try {
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                    ?: "application/octet-stream"
                // Also deletes staged files older than OPENED_TTL_MS before it names the new one.
                val file = prunedStagingFile(name)
                // A total of -1 tells JS that the length is not yet known.
                reportDownload(transferId, 0L, -1L)
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        if (connection is HttpsURLConnection) {
                            TlsTrust.applyTo(connection, reactApplicationContext)
                        }
                        connection.connectTimeout = 20_000
                        connection.readTimeout = IO_TIMEOUT_MS
                        // The authorization value is sent exactly as given, with no scheme added,
                        // unlike the Bearer token in transfer; an empty value sends no header.
                        if (authorization.isNotEmpty()) {
                            connection.setRequestProperty("Authorization", authorization)
                        }
                        val status = connection.responseCode
                        // A non-200 status throws IllegalArgumentException("HTTP <status>"), which
                        // deletes the staging file and rejects with open_failed.
                        require(status == HttpURLConnection.HTTP_OK) { "HTTP $status" }
                        // -1 when the header is missing or not a number, in which case the length
                        // check below is skipped.
                        val expected = connection.getHeaderField("Content-Length")
                            ?.toLongOrNull() ?: -1L
                        connection.inputStream.use { input ->
                            FileOutputStream(file).use { output ->
                                val buffer = ByteArray(64 * 1024)
                                var received = 0L
                                var lastReportAt = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    received += read
                                    val now = SystemClock.elapsedRealtime()
                                    // Limits events to at most one every 150 ms; lastReportAt
                                    // starts at 0, so the first read reports at once.
                                    if (now - lastReportAt >= 150L) {
                                        reportDownload(transferId, received, expected)
                                        lastReportAt = now
                                    }
                                }
                                // A body that differs from the declared Content-Length throws, and
                                // the incomplete file is then deleted.
                                require(expected < 0 || expected == received)
                                // The final event uses received as the total and the phase
                                // "saving", so JS can show completion.
                                reportDownload(transferId, received, received, "saving")
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                } catch (error: Exception) {
                    // Removes the partial staging file on any download failure before rethrowing
                    // to the outer catch.
                    file.delete()
                    throw error
                }
                // Wraps the staging file in a content URI from the app's FileProvider authority,
                // so other apps get a read grant instead of a file path.
                val uri = FileProvider.getUriForFile(
                    reactApplicationContext,
                    reactApplicationContext.packageName + ".workspacefiles",
                    file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mime)
                    clipData = ClipData.newRawUri("file", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Only viewers from other apps count.
                val viewers = reactApplicationContext.packageManager.queryIntentActivities(intent, 0)
                    .filter { it.activityInfo.packageName != reactApplicationContext.packageName }
                if (viewers.isEmpty()) {
                    file.delete()
                    openPending = false
                    promise.reject("unavailable", "没有能打开此类文件的应用")
                } else {
                    // Uses the activity captured when the call started.
                    activity.startActivity(Intent.createChooser(intent, null))
                    openPending = false
                    promise.resolve(null)
                }
            } catch (error: Exception) {
                openPending = false
                promise.reject("open_failed", error)
            } finally {
                // Runs on every path, so openPending is false after the worker ends, whatever the
                // outcome.
                openPending = false
            }
        }.start()
    }

    /**
     * Measures each cacheDirs category on a worker thread and resolves with {categories:
     * [{category, bytes, files}], total, partial}.
     */
    @ReactMethod
    fun cacheUsage(promise: Promise) {
        Thread {
            try {
                var total = 0L
                var failed = false
                val categories = Arguments.createArray()
                for ((category, dir) in cacheDirs()) {
                    // A failure here means "size unknown", not "empty": report
                    // that honestly instead of silently undercounting.
                    val usage = try {
                        // A failed category is reported as 0 bytes and 0 files, adds nothing to
                        // total, and sets partial to true.
                        dirUsage(dir)
                    } catch (_: Exception) {
                        failed = true
                        null
                    }
                    categories.pushMap(Arguments.createMap().apply {
                        putString("category", category)
                        putDouble("bytes", (usage?.first ?: 0L).toDouble())
                        putDouble("files", (usage?.second ?: 0).toDouble())
                    })
                    total += usage?.first ?: 0L
                }
                promise.resolve(Arguments.createMap().apply {
                    putArray("categories", categories)
                    putDouble("total", total.toDouble())
                    // true when some directory could not be measured.
                    putBoolean("partial", failed)
                })
            } catch (error: Exception) {
                promise.reject("cache_usage_failed", error)
            }
        }.start()
    }

    /**
     * Deletes the contents of the named categories; an empty array means every category. Unknown
     * names match nothing.
     */
    @ReactMethod
    fun clearCache(categories: ReadableArray, promise: Promise) {
        Thread {
            try {
                val targets = HashSet<String>()
                for (i in 0 until categories.size()) {
                    // Null entries in the JS array are skipped.
                    categories.getString(i)?.let(targets::add)
                }
                for ((category, dir) in cacheDirs()) {
                    if (targets.isNotEmpty() && category !in targets) continue
                    // Only the directory's children are deleted, so the category directories
                    // themselves remain. A directory that does not exist yields no list, and each
                    // failed delete is ignored.
                    dir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
                }
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject("cache_clear_failed", error)
            }
        }.start()
    }

    /**
     * The six categories that cacheUsage and clearCache share; this order is the order of
     * cacheUsage's categories array.
     */
    private fun cacheDirs(): List<Pair<String, File>> {
        val cache = reactApplicationContext.cacheDir
        val files = reactApplicationContext.filesDir
        return listOf(
            "images" to File(cache, "images"),
            "opened" to File(cache, "opened"),
            "logs" to File(files, "app-logs"),
            "crashes" to File(files, "crash-logs"),
            "updates" to File(files, "app-updates"),
            "avatars" to File(files, "avatars")
        )
    }

    /**
     * A missing path or a non-directory counts as (0, 0). Only regular files are counted, at any
     * depth.
     */
    private fun dirUsage(dir: File): Pair<Long, Int> {
        if (!dir.isDirectory) return 0L to 0
        var bytes = 0L
        var files = 0
        dir.walkTopDown().forEach { file ->
            if (file.isFile) {
                bytes += file.length()
                files++
            }
        }
        return bytes to files
    }

    /**
     * Resolves with a content URI string for the image. A non-empty cacheKey reuses a stored file
     * in cache/images; an empty key stages a fresh copy in cache/opened.
     */
    @ReactMethod
    fun cacheRemoteImage(
        name: String,
        url: String,
        transferId: String,
        authorization: String,
        cacheKey: String,
        promise: Promise
    ) {
        Thread {
            try {
                // Key-less images live in the staging directory and are pruned with the other
                // staged files.
                val finalFile = if (cacheKey.isEmpty()) {
                    // Without a key the image is staged per request instead of cached.
                    prunedStagingFile(name)
                } else {
                    cachedFile(cacheKey, name)
                }
                // A cache hit needs a key and a non-empty existing file; a zero-length file counts
                // as a miss and is downloaded again.
                if (cacheKey.isNotEmpty() && finalFile.isFile && finalFile.length() > 0) {
                    promise.resolve(uriFor(finalFile))
                    return@Thread
                }
                reportDownload(transferId, 0L, -1L)

                // Writing to a .part file means the final name appears only after a complete
                // download, so an interrupted one never looks like a cache hit.
                val tempFile = File(finalFile.parentFile, finalFile.name + ".part")
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    if (connection is HttpsURLConnection) {
                        TlsTrust.applyTo(connection, reactApplicationContext)
                    }
                    connection.connectTimeout = 20_000
                    connection.readTimeout = IO_TIMEOUT_MS
                    if (authorization.isNotEmpty()) {
                        connection.setRequestProperty("Authorization", authorization)
                    }
                    val status = connection.responseCode
                    require(status == HttpURLConnection.HTTP_OK) { "HTTP $status" }
                    connection.inputStream.use { input ->
                        tempFile.outputStream().use { output -> input.copyTo(output) }
                    }
                    connection.disconnect()
                    // Moves the finished download to its final name, which makes it visible to
                    // later cache lookups.
                    tempFile.renameTo(finalFile)
                } catch (failure: Exception) {
                    connection?.disconnect()
                    tempFile.delete()
                    throw failure
                }
                promise.resolve(uriFor(finalFile))
            } catch (error: Exception) {
                promise.reject("cache_failed", error)
            }
        }.start()
    }

    // Cached images are named by the caller's cache key, keeping the original
    // extension when it is short and alphanumeric.
    private fun cachedFile(cacheKey: String, name: String): File {
        val directory = File(reactApplicationContext.cacheDir, "images").apply { mkdirs() }
        val extension = name.substringAfterLast('.', "").lowercase()
            .takeIf { it.isNotEmpty() && it.length <= 8 && it.all(Char::isLetterOrDigit) }
        val file = if (extension == null) {
            File(directory, cacheKey)
        } else {
            File(directory, "$cacheKey.$extension")
        }
        // Keys such as "../x" resolve outside cache/images and are refused, and the caller then
        // rejects with cache_failed.
        require(
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        ) { "无效的缓存键" }
        return file
    }

    /**
     * Both image paths return this provider URI instead of a file path.
     */
    private fun uriFor(file: File): String {
        return FileProvider.getUriForFile(
            reactApplicationContext,
            reactApplicationContext.packageName + ".workspacefiles",
            file
        ).toString()
    }

    // Files handed to another app live in the app cache under a timestamped
    // name and are pruned once older than OPENED_TTL_MS.
    private fun prunedStagingFile(name: String): File {
        val dir = File(reactApplicationContext.cacheDir, "opened")
        dir.mkdirs()
        pruneOpenedFiles(dir)
        // Separators, reserved characters and control characters become "_", and the result is cut
        // to 120 characters; for example, "a/b:c.pdf" gives "<millis>-a_b_c.pdf".
        val safe = Regex("[/\\\\:*?\"<>|\\u0000-\\u001f]").replace(name, "_").take(120)
        // A blank sanitized name falls back to "file", so the timestamp prefix always stays
        // followed by "-".
        return File(dir, "${System.currentTimeMillis()}-${safe.ifBlank { "file" }}")
    }

    /**
     * The prefix before the first "-" is read as a millisecond timestamp. Files without a numeric
     * prefix are never pruned, and failed deletes are ignored.
     */
    private fun pruneOpenedFiles(dir: File) {
        val cutoff = System.currentTimeMillis() - OPENED_TTL_MS
        dir.listFiles()?.forEach { file ->
            val stampedAt = file.name.substringBefore('-').toLongOrNull()
            if (stampedAt != null && stampedAt < cutoff) {
                runCatching { file.delete() }
            }
        }
    }

    /**
     * The phase is "download" while bytes arrive and "saving" for the final event. The event is
     * emitted on whatever thread calls this method.
     */
    private fun reportDownload(id: String, received: Long, total: Long, phase: String = "download") {
        val payload = Arguments.createMap().apply {
            putString("id", id)
            putString("phase", phase)
            putDouble("received", received.toDouble())
            putDouble("total", total.toDouble())
        }
        reactApplicationContext.emitDeviceEvent("MonkeyDocumentProgress", payload)
    }

    /**
     * Settles the promise stored by downloadDocument, pick or pickImage, according to the request
     * code.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SAVE) {
            val download = pendingSave ?: return
            // Cleared before streaming, so a new downloadDocument can start while this one is
            // still running.
            pendingSave = null
            val target: Uri? = data?.data
            // A cancelled save picker resolves with null rather than rejecting.
            if (resultCode != Activity.RESULT_OK || target == null) {
                download.promise.resolve(null)
                return
            }
            // Tells JS that the download has started with an unknown length before the worker
            // thread connects.
            reportDownload(download.id, 0L, -1L)
            // Stream the bytes to the user-chosen destination.
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    connection = (URL(download.url).openConnection() as HttpURLConnection).apply {
                        if (this is HttpsURLConnection) {
                            TlsTrust.applyTo(this, reactApplicationContext)
                        }
                        connectTimeout = 20_000
                        readTimeout = IO_TIMEOUT_MS
                        if (download.authorization.isNotEmpty()) {
                            setRequestProperty("Authorization", download.authorization)
                        }
                    }
                    val status = connection.responseCode
                    require(status == HttpURLConnection.HTTP_OK) { "HTTP $status" }
                    val expected = connection.getHeaderField("Content-Length")
                        ?.toLongOrNull() ?: -1L
                    connection.inputStream.use { input ->
                        requireNotNull(
                            reactApplicationContext.contentResolver.openOutputStream(target, "wt")
                        ).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var received = 0L
                            var lastReportAt = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                received += read
                                val now = SystemClock.elapsedRealtime()
                                if (now - lastReportAt >= 150L) {
                                    lastReportAt = now
                                    reportDownload(download.id, received, expected)
                                }
                            }
                            // A short body against a declared length is a failure.
                            require(expected < 0 || received == expected)
                            reportDownload(download.id, received, received, "saving")
                        }
                    }
                    // Connection cleanup on success; the catch block disconnects on failure.
                    connection.disconnect()
                } catch (error: Exception) {
                    connection?.disconnect()
                    download.promise.reject("save_failed", error)
                    return@Thread
                }
                val result = Arguments.createMap().apply {
                    putString("uri", target.toString())
                    putString(
                        "path",
                        target.lastPathSegment ?: target.toString()
                    )
                }
                download.promise.resolve(result)
            }.start()
            return
        }
        // Other request codes belong to other modules and are left alone.
        if (requestCode != REQUEST_PICK) {
            return
        }
        // With no pending pick, the result is dropped.
        val promise = pendingPick ?: return
        // Read before clearing, because the fields must be reset before any promise is settled.
        val kind = pendingKind
        pendingPick = null
        pendingKind = null
        val uri = data?.data
        // A cancelled picker or a missing URI resolves with null.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null)
            return
        }
        // An avatar pick has no fallback: if the copy fails, the pick is rejected.
        if (kind == PickKind.IMAGE) {
            try {
                promise.resolve(copyIntoPrivateStorage(uri))
            } catch (error: Exception) {
                promise.reject("upload_source_unavailable", error.message)
            }
            return
        }
        // Keep the read grant beyond this process when the provider offers it.
        try {
            // Throws SecurityException when the provider offers no persistable grant, which the
            // catch below tolerates.
            reactApplicationContext.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
            // Not every provider grants persistable access; the transient grant
            // is enough for the current run.
        }
        // Images are copied once into app storage so they stay readable; other
        // files are described in place and streamed from their URI.
        if (isImage(uri)) {
            try {
                promise.resolve(copyIntoPrivateStorage(uri, "attachments"))
            } catch (_: Exception) {
                // A copy failure falls back to the zero-copy descriptor; if that fails too, the
                // pick is rejected.
                try {
                    promise.resolve(describe(uri))
                } catch (error: Exception) {
                    promise.reject("upload_source_unavailable", error.message)
                }
            }
        } else {
            try {
                promise.resolve(describe(uri))
            } catch (error: Exception) {
                promise.reject("upload_source_unavailable", error.message)
            }
        }
    }

    /**
     * Required by ActivityEventListener; this module has nothing to do with new intents.
     */
    override fun onNewIntent(intent: Intent) {}
}
