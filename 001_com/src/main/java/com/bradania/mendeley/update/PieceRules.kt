package com.bradania.mendeley.update

import okhttp3.Response
import java.io.IOException

/**
 * Pure rules for resumable, parallel piece downloads — plain Kotlin so
 * their arithmetic and retry policy unit-test without Android.
 */
object PieceRules {
    /** Concurrent Range fetches. */
    const val PARALLEL = 6

    /** Piece size (4 MB). A short final piece is allowed. */
    const val CHUNK = 4L * 1024 * 1024

    /** Consecutive failed attempts on one piece before we stop trying. */
    const val MAX_CONSECUTIVE_FAILURES = 40

    /**
     * The middle capture, the last served byte, is matched but never read; only the start and the
     * full length are kept.
     */
    private val CONTENT_RANGE = Regex("bytes (\\d+)-(\\d+)/(\\d+)")

    /** Exponential backoff with a ceiling — it must not mean hammering a flaky
     *  network, and it must not mean waiting forever either. */
    fun backoff(attempt: Int): Long =
        (1_000L shl (attempt - 1).coerceIn(0, 4)).coerceAtMost(15_000L)

    /** The tag with any weak `W/` prefix dropped, or null when nothing is left. */
    fun tagOf(header: String?): String? =
        header?.removePrefix("W/")?.takeIf { it.isNotEmpty() }

    /** After a restart the new fetch records a fresh ETag; it must match the one
     *  the downloaded bytes came from. An unknown tag on either side passes. */
    fun sameTag(a: String?, b: String?): Boolean =
        a == null || b == null || a == b

    /**
     * Ceiling division: a total of 9 MB with 4 MB pieces gives 3 pieces, the last 1 MB. A zero
     * total gives 0 pieces.
     */
    fun pieceCount(total: Long, chunk: Long): Int =
        ((total + chunk - 1) / chunk).toInt()

    /** A parsed Content-Range: the first served byte offset and the whole
     *  asset's length. */
    class ContentRange(val start: Long, val total: Long)

    /** Reads the Content-Range header; a missing or unparsable one is an error. */
    fun contentRange(response: Response): ContentRange {
        // A missing header falls through to the same error as an unparsable one.
        val text = response.header("Content-Range") ?: ""
        val values = CONTENT_RANGE.find(text)?.groupValues ?: throw IOException("no Content-Range")
        return ContentRange(values[1].toLong(), values[3].toLong())
    }
}
