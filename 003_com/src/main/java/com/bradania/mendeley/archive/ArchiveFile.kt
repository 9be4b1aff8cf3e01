package com.bradania.mendeley.archive

import com.bradania.mendeley.annotations.liveAnnotationCount
import org.json.JSONObject

/** Reads header fields and the ink document out of archive file bytes. */
object ArchiveFile {

    class Header(
        val fileId: String,
        val documentId: String?,
        val filehash: String?,
        val contentSha1: String?,
        val title: String,
        val annotationCount: Int,
        val hasInk: Boolean,
    )

    /** @throws IllegalArgumentException for a missing or unknown schema version. */
    fun header(bytes: ByteArray): Header {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        /**
         * A missing version reads as 0 and is rejected like any version below 1.
         */
        require(root.optInt("schemaVersion", 0) >= 1) { "unknown schema" }
        return Header(
            fileId = root.optString("fileId"),
            documentId = root.optString("mendeleyDocumentId").takeIf { it.isNotEmpty() },
            filehash = root.optString("mendeleyFilehash").takeIf { it.isNotEmpty() },
            contentSha1 = root.optString("contentSha1").takeIf { it.isNotEmpty() },
            title = root.optString("title").ifEmpty { root.optString("fileId") },
            annotationCount = liveAnnotationCount(root),
            hasInk = root.has("neutralInk"),
        )
    }

    /** Returns the `neutralInk` object as UTF-8 JSON bytes. */
    fun inkBytes(bytes: ByteArray): ByteArray =
        JSONObject(String(bytes, Charsets.UTF_8)).getJSONObject("neutralInk")
            .toString().toByteArray(Charsets.UTF_8)
}
