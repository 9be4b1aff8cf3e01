package com.bradania.mendeley.archive

import com.bradania.mendeley.annotations.liveAnnotationCount
import org.json.JSONObject

/**
 * Reads archived file entries stored as JSON: the header fields of an entry
 * and its neutralInk object. Both helpers parse the given bytes on each call.
 */
object ArchiveFile {
    class Header(
        val fileId: String,
        val documentId: String?,
        val filehash: String?,
        val contentSha1: String?,
        val title: String,
        val annotationCount: Int,
        /** False if the entry lacks a neutralInk field. */
        val hasInk: Boolean
    )

    /** Maximum accepted length of a file id, in characters. */
    const val MAX_FILE_ID = 160

    /**
     * Validate that a file id can safely be used as a file name.
     * Rejects `.` and `..`, separators, `:` and control characters.
     */
    fun isSafeFileId(fileId: String): Boolean {
        if (fileId.isEmpty() || fileId.length > MAX_FILE_ID) return false
        // These names would point to the current or parent directory if used as file names.
        if (fileId == "." || fileId == "..") return false
        // Backslash and colon are also rejected, since some file systems treat them as path
        // separators.
        return fileId.none { c ->
            c == '/' || c == '\\' || c == ':' || Character.isISOControl(c)
        }
    }

    /**
     * Reads the header from an entry's bytes. Rejects a schemaVersion below 1
     * and an unsafe fileId (an empty fileId is tolerated). Empty optional
     * fields become null; an empty title falls back to the fileId.
     */
    fun header(bytes: ByteArray): Header {
        // JSONException is thrown if the bytes are not a JSON object.
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        // optInt falls back to 0, so a missing or non-numeric schemaVersion fails this check.
        require(root.optInt("schemaVersion", 0) >= 1) { "unknown schema" }
        // optString returns an empty string when the key is absent.
        val fileId = root.optString("fileId")
        // An empty fileId is let through here because isSafeFileId rejects it. Such a header then
        // has an empty fileId, and an empty title too if no title is given.
        require(fileId.isEmpty() || isSafeFileId(fileId)) { "not a file id" }
        return Header(
            fileId = fileId,
            documentId = root.optString("mendeleyDocumentId").takeIf { it.isNotEmpty() },
            filehash = root.optString("mendeleyFilehash").takeIf { it.isNotEmpty() },
            contentSha1 = root.optString("contentSha1").takeIf { it.isNotEmpty() },
            title = root.optString("title").ifEmpty { fileId },
            annotationCount = liveAnnotationCount(root),
            hasInk = root.has("neutralInk")
        )
    }

    /**
     * Returns the neutralInk object re-serialized as UTF-8.
     */
    fun inkBytes(bytes: ByteArray): ByteArray =
        JSONObject(String(bytes, Charsets.UTF_8)).getJSONObject("neutralInk")
            .toString().toByteArray(Charsets.UTF_8)
}
