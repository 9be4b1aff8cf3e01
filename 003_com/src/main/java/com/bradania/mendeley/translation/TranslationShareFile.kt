package com.bradania.mendeley.translation

import com.bradania.mendeley.translation.TranslationShareAdoption.SharedEntry
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two document-keyed JSON files that carry translations: the share
 * file with the translated entries, and the requests file with the keys
 * a reader still wants. Both are written as UTF-8 bytes.
 */
object TranslationShareFile {

    const val KIND_SHARE = "bradania-translation"
    const val KIND_REQUESTS = "bradania-translation-requests"
    const val VERSION = 1

    /**
     * The titles and suffixes name the files other readers look for; changing them stops those
     * readers from finding files already written.
     */
    const val SHARE_TITLE = "Bradania translation (do not delete)"
    const val REQUESTS_TITLE = "Bradania translation requests (do not delete)"
    const val SHARE_SUFFIX = ".bradania-translation.json"
    const val REQUESTS_SUFFIX = ".bradania-translation-requests.json"

    /**
     * The wire timestamp: ISO-8601 UTC with the fraction trimmed to whole
     * seconds.
     */
    fun timestamp(millis: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS),
        )

    // ── The share file ──────────────────────────────────────────────

    /** Encode the share file; the glossary is written only when given. */
    fun share(
        documentId: String, contentSha1: String, targetLanguage: String,
        updatedAt: String, entries: Map<String, SharedEntry>, glossary: String?,
    ): ByteArray {
        val array = JSONArray()
        for ((key, entry) in entries) array.put(
            JSONObject().put("at", entry.at).put("key", key).put("model", entry.model)
                .put("pipeline", entry.pipeline).put("text", entry.text),
        )
        val root = JSONObject().put("contentSha1", contentSha1).put("documentId", documentId)
            .put("entries", array)
        // A null glossary leaves the field out, and glossaryOf then reads null.
        if (glossary != null) root.put("glossary", glossary)
        root.put("kind", KIND_SHARE).put("sourceLanguage", "en")
            .put("targetLanguage", targetLanguage).put("updatedAt", updatedAt).put("v", VERSION)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Lenient decode of the entries map: rows without a key are skipped,
     * and a file that can't be read at all decodes as empty.
     */
    fun entriesOf(share: ByteArray): Map<String, SharedEntry> = runCatching {
        // A missing entries array, like malformed JSON, decodes as an empty map.
        val array = JSONObject(String(share, Charsets.UTF_8)).optJSONArray("entries")
            ?: return emptyMap()
        buildMap {
            for (i in 0 until array.length()) {
                val row = array.getJSONObject(i)
                // Rows with a blank key are skipped. When a key repeats, the later row wins.
                val key = row.optString("key").takeIf(String::isNotBlank) ?: continue
                // Missing fields read as empty strings and a missing pipeline as 0.
                put(key, SharedEntry(row.optString("text"), row.optString("model"),
                                     row.optInt("pipeline", 0), row.optString("at")))
            }
        }
    }.getOrElse { emptyMap() }

    /** The glossary, when the share file carries a non-blank one. */
    fun glossaryOf(share: ByteArray): String? = runCatching {
        // Both a blank glossary and an unreadable file come back as null.
        JSONObject(String(share, Charsets.UTF_8)).optString("glossary").takeIf(String::isNotBlank)
    }.getOrNull()

    // ── The requests file ───────────────────────────────────────────

    fun requests(
        documentId: String, contentSha1: String, targetLanguage: String,
        requestedAt: String, wants: List<String>,
    ): ByteArray = JSONObject()
        .put("contentSha1", contentSha1).put("documentId", documentId)
        .put("kind", KIND_REQUESTS).put("requestedAt", requestedAt)
        .put("targetLanguage", targetLanguage).put("v", VERSION)
        .put("wants", JSONArray(wants))
        .toString().toByteArray(Charsets.UTF_8)
}
