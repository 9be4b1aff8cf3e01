package com.bradania.mendeley.mendeley

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.sync.Mutex
import okhttp3.Headers

class MendeleyClient {
    companion object {
        private val refreshLocks = ConcurrentHashMap<String, Mutex>()

        private fun refreshLock(accountId: String): Mutex =
            refreshLocks.getOrPut(accountId) { Mutex() }

        internal fun tokenRetryable(code: Int): Boolean =
            code == 429 || code >= 500

        internal fun retryAfterSeconds(header: String?, nowMillis: Long = System.currentTimeMillis()): Double? {
            val value = header?.trim() ?: return null
            if (value.isEmpty()) return null
            value.toDoubleOrNull()?.let { return it }
            val date = runCatching {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
            }.getOrNull() ?: return null
            // A date in the past yields a negative delay, which callers receive unclamped.
            return (date.toInstant().toEpochMilli() - nowMillis) / 1000.0
        }

        internal fun rateLimitDelay(headers: Headers, attempt: Int, nowMillis: Long = System.currentTimeMillis()): Double {
            // Attempt 0 gives 1s, attempt 3 gives 8s, and attempt 5 onward stays capped at 30s.
            val exponential = minOf(30.0, 2.0.pow(attempt.toDouble()))
            headers["Retry-After"]?.let { value ->
                value.trim().toDoubleOrNull()?.let { return min(60.0, max(1.0, it)) }
                runCatching { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME) }.getOrNull()
                    ?.let { return min(60.0, max(1.0, (it.toInstant().toEpochMilli() - nowMillis) / 1000.0)) }
            }
            (headers["X-Rate-Limit-Reset"] ?: headers["X-RateLimit-Reset"])?.let { value ->
                val epoch = value.trim().toDoubleOrNull() ?: return@let
                // The reset header is read as epoch seconds; a reset already past falls through to
                // the exponential delay.
                val seconds = epoch - nowMillis / 1000.0
                if (seconds > 0) return min(60.0, seconds)
            }
            return exponential
        }
    }

    private class Departure {
        @Volatile var left = false
    }

    data class CreatedDocument(
        val document: RemoteDocument,
        val readAuthors: List<Author>,
    ) {
        /** Authors to send, or null when the edited list is empty or unchanged. */
        fun authorsToSend(lines: List<String>): List<Author>? {
            val edited = lines.map { it.trim() }.filter { it.isNotEmpty() }
            val asShown = document.authorNames.map { it.trim() }
            // Returning null on an empty edit keeps clearing every line from wiping the authors
            // remotely.
            if (edited.isEmpty() || edited == asShown) return null
            // Pairs each shown name with the author it was read from; zip truncates to the shorter
            // list, so names beyond readAuthors can only be rebuilt with Author.written.
            val readLines = asShown.zip(readAuthors).toMutableList()
            return edited.map { line ->
                val hit = readLines.indexOfFirst { it.first == line }
                // Removing the matched pair keeps duplicate names mapped one-to-one, so two
                // identical lines reuse two distinct read authors before any is rewritten.
                if (hit >= 0) readLines.removeAt(hit).second else Author.written(line)
            }
        }
    }

    data class DocumentTags(
        val documentId: String,
        val tags: List<String>,
        val groupId: String?,
    )
}
