package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import org.json.JSONObject

class MendeleyClient {

    private val apiBase: String

    private val documentAccept: String

    /** The library documents inside a folder. */
    suspend fun folderDocumentIds(folderId: String): Set<String> {
        val collected = mutableSetOf<String>()
        val url = "$apiBase/folders/$folderId/documents".toUri().buildUpon()
            .appendQueryParameter("limit", "100").build().toString()
        // eachPage is handed the 100-per-page URL and runs the block once per page, so ids from
        // every page end up in one set.
        eachPage(url, documentAccept) { page ->
            for (i in 0 until page.length()) {
                val id = page.getJSONObject(i).optString("id")
                // An entry without an "id" gives an empty string here and is skipped; because the
                // result is a set, an id that appears on two pages is counted only once.
                if (id.isNotEmpty()) collected += id
            }
        }
        return collected
    }

    /** The full tag set of one document, read with view=all. */
    suspend fun documentTags(documentId: String): DocumentTags {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "all").build().toString()
        // use closes the response once the body has been read and parsed, including when
        // JSONObject throws on a malformed body.
        return get(url, documentAccept).use { parseDocumentTags(JSONObject(it.body.string())) }
    }

    /** Rewrite a document's tags; `tags` replaces the whole set. */
    suspend fun setDocumentTags(documentId: String, tags: List<String>) {
        request(
            "PATCH", "$apiBase/documents/$documentId",
            acceptVendor = documentAccept, contentType = documentAccept,
            body = tagsPatch(tags),
        ).close()
    }

    /** Set a document's read flag; the PATCH body carries only that field. */
    suspend fun setRead(documentId: String, value: Boolean) {
        // The body carries only "read", so the document's tags and notes are left as they are.
        request(
            "PATCH", "$apiBase/documents/$documentId",
            acceptVendor = documentAccept, contentType = documentAccept,
            body = JSONObject().put("read", value).toString().toByteArray(),
        ).close()
    }

    /** Send a notes block: the current notes are read and written back through rewriteNotes. */
    suspend fun sendNotes(
        documentId: String,
        block: String,
    ): MendeleyNotesField.Outcome = MendeleyNotesField.send(
        block = block,
        read = { documentNotes(documentId) },
        write = { notes, modifiedAt -> rewriteNotes(documentId, notes, modifiedAt) },
    )

    /** Write a composed notes field back, guarded by the given last-modified time. */
    suspend fun rewriteNotes(
        documentId: String,
        html: String,
        lastModified: String?,
    ) = setNotes(documentId, html, MendeleyNotesField.httpDate(lastModified))

    /** Read a document's notes with view=all. */
    suspend fun documentNotes(documentId: String): MendeleyNotesField.Current {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "all").build().toString()
        return get(url, documentAccept).use { parseDocumentNotes(JSONObject(it.body.string())) }
    }

    /**
     * Write a document's notes field, sent with If-Unmodified-Since when a time is given.
     * The body carries only the notes, so the document's tags are left alone.
     */
    private suspend fun setNotes(
        documentId: String,
        html: String,
        ifUnmodifiedSince: String?,
    ) {
        request(
            "PATCH", "$apiBase/documents/$documentId",
            acceptVendor = documentAccept, contentType = documentAccept,
            headers = ifUnmodifiedSince?.let { mapOf("If-Unmodified-Since" to it) }.orEmpty(),
            body = JSONObject().put("notes", html).toString().toByteArray(),
        ).close()
    }

    /**
     * Returns the raw document JSON from view=bib, without any parsing into fields.
     */
    suspend fun documentBibliography(documentId: String): JSONObject {
        val url = "$apiBase/documents/$documentId".toUri().buildUpon()
            .appendQueryParameter("view", "bib").build().toString()
        return get(url, documentAccept).use { JSONObject(it.body.string()) }
    }
}
