package com.bradania.mendeley.mendeley

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlinx.coroutines.sync.Mutex
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

class MendeleyClient {

    private fun foldersPage(collected: MutableList<RemoteFolder>, page: JSONArray) {
        for (i in 0 until page.length()) {
            val folder = page.getJSONObject(i)
            collected += RemoteFolder(
                folder.getString("id"),
                folder.optString("name").ifEmpty { "(untitled)" },
                folder.optString("parent_id").ifEmpty { null },
            )
        }
    }

    private fun folderDocumentIdsPage(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected += page.getJSONObject(i).getString("id")
        }
    }

    private fun fetchAnnotationsJsonPage(all: JSONArray, page: JSONArray) {
        for (i in 0 until page.length()) {
            all.put(page.get(i))
        }
    }

    private fun libraryAnnotationsPage(collected: MutableList<JSONObject>, page: JSONArray) {
        for (i in 0 until page.length()) {
            page.optJSONObject(i)?.let { collected += it }
        }
    }

    private fun annotationIdsDeletedSincePage(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            page.optJSONObject(i)?.optString("id")?.ifEmpty { null }?.let { collected += it }
        }
    }

    companion object {
        // One refresh lock per account, shared by all clients.
        private val refreshLocks = ConcurrentHashMap<String, Mutex>()

        internal fun parseDocumentTags(doc: JSONObject): DocumentTags {
            val tags = doc.optJSONArray("tags")
            val names = tags?.let { array ->
                List(array.length()) { index -> if (array.isNull(index)) null else array.optString(index) }
                    .filter { !it.isNullOrBlank() }
                    .filterNotNull()
            }.orEmpty()
            return DocumentTags(
                documentId = doc.getString("id"),
                tags = names,
                groupId = if (doc.isNull("group_id")) null else doc.optString("group_id").ifEmpty { null },
            )
        }

        internal fun parseDocumentNotes(doc: JSONObject): MendeleyNotesField.Current {
            // A JSON null notes field gives null rather than an empty string, keeping absent notes
            // distinct from empty ones.
            val notes = doc.optString("notes").takeIf { !doc.isNull("notes") }
            val lastModifiedStr = doc.optString("last_modified").takeIf { !doc.isNull("last_modified") && it.isNotEmpty() }
            return MendeleyNotesField.Current(notes, lastModifiedStr)
        }

        internal fun tagsPatch(tags: List<String>): ByteArray {
            return JSONObject()
                .put("tags", JSONArray(tags))
                .toString()
                .toByteArray(Charsets.UTF_8)
        }

        fun asciiPdfFilename(name: String): String {
            // Only printable ASCII other than the double quote is kept; if nothing printable
            // remains, "import" is used as the name.
            val safe = name.filter { it in ' '..'~' && it != '"' }.ifBlank { "import" }
            return if (safe.endsWith(".pdf", ignoreCase = true)) safe else "$safe.pdf"
        }

        internal fun nextLink(header: String): String? {
            for (part in header.split(",")) {
                val tokens = part.split(";").map { it.trim() }
                val target = tokens.first()
                // Both the quoted and unquoted forms of the next relation are accepted.
                if (tokens.any { it.contains("rel=\"next\"") || it.contains("rel=next") }) {
                    // Angle brackets around the link target are stripped to leave the bare URL.
                    return target.trim('<', '>')
                }
            }
            return null
        }

        // True when the URL was already requested or more pages than the cap have been requested.
        internal fun pageLinksDoNotEnd(
            requested: MutableSet<String>,
            url: String,
            cap: Int,
        ): Boolean {
            // The add happens first, so the current URL is counted toward the cap even when it is
            // new.
            return !requested.add(url) || requested.size > cap
        }

        /**
         * getOrPut on a ConcurrentHashMap may build a spare Mutex under contention, but every
         * caller receives the same stored instance.
         */
        private fun refreshLock(accountId: String): Mutex =
            refreshLocks.getOrPut(accountId) { Mutex() }

        internal fun tokenRetryable(code: Int): Boolean = code == 429 || code >= 500

        // Retry-After is either delta-seconds or an HTTP date.
        internal fun retryAfterSeconds(header: String?, nowMillis: Long = System.currentTimeMillis()): Double? {
            val value = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Delta-seconds is tried first, so a plain number never reaches the date parser.
            value.toDoubleOrNull()?.let { return it }
            val retryAt = runCatching {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
            }.getOrNull() ?: return null
            // Unlike rateLimitDelay, this is not clamped and is negative when the date has passed.
            return (retryAt.toInstant().toEpochMilli() - nowMillis) / 1_000.0
        }

        internal fun rateLimitDelay(
            headers: Headers,
            attempt: Int,
            nowMillis: Long = System.currentTimeMillis(),
        ): Double {
            // Exponential backoff when the server gives no usable hint: attempt 0 gives 1s, 3
            // gives 8s, and from attempt 5 on it stays capped at 30s.
            val fallback = minOf(30.0, 2.0.pow(attempt.toDouble()))
            val retryAfter = headers["Retry-After"]
            if (retryAfter != null) {
                // Numeric Retry-After is clamped to 1..60 seconds, so "0" still waits 1s and "600"
                // waits 60s.
                retryAfter.trim().toDoubleOrNull()?.let { seconds ->
                    return minOf(60.0, maxOf(1.0, seconds))
                }
                runCatching {
                    ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME)
                }.getOrNull()?.let { retryAt ->
                    val seconds = (retryAt.toInstant().toEpochMilli() - nowMillis) / 1_000.0
                    // A date in the past gives a negative value, which is raised to the 1s floor.
                    return minOf(60.0, maxOf(1.0, seconds))
                }
            }
            val resetHeader = headers["X-Rate-Limit-Reset"] ?: headers["X-RateLimit-Reset"]
            val reset = resetHeader?.trim()?.toDoubleOrNull()
            if (reset != null) {
                // The reset header is read as epoch seconds; a reset 12s ahead of now waits 12s.
                val seconds = reset - nowMillis / 1_000.0
                // A reset already passed falls through to the exponential fallback instead of
                // returning zero or a negative wait.
                if (seconds > 0) return minOf(60.0, seconds)
            }
            return fallback
        }

    }

    data class DocumentTags(
        val documentId: String,
        val tags: List<String>,
        val groupId: String?,
    )

    private class Departure {
        @Volatile
        var left: Boolean = false
    }

}
