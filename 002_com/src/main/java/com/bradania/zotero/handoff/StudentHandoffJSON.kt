/*
 * Shared helpers keep the hand-off files consistent. iso and parseIso convert epoch millis to and
 * from UTC ISO-8601 text at whole-second precision. parseIso first tries the Z form that
 * Instant.parse accepts, then an offset form such as +02:00. pretty gives the two-space indented
 * JSON that records are written as, and sha1 streams a file into a hex digest.
 */
package com.bradania.zotero.handoff

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** JSON, time and hash helpers for the student hand-off container. */
object StudentHandoffJSON {

    /** Epoch millis cut down to a whole second, so values survive an ISO round trip. */
    fun wholeSecond(millis: Long): Long = Math.floorDiv(millis, 1000L) * 1000L

    /** Epoch millis as ISO-8601 UTC text with whole seconds. */
    fun iso(millis: Long): String = Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString()

    /** Epoch millis of ISO-8601 text; throws on text that is not a date. */
    fun parseIso(text: String): Long =
        runCatching { Instant.parse(text) }.getOrNull()?.toEpochMilli()
            ?: OffsetDateTime.parse(text).toInstant().toEpochMilli()

    /** Indented JSON text for the files people may open. */
    fun pretty(json: JSONObject): String = json.toString(2)

    /** Lower-case hex SHA-1 of the file's bytes. */
    fun sha1(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Reading in 64 KiB chunks keeps memory use flat for large files; a negative count
                // marks the end of the stream.
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // %02x prints a negative Byte as its unsigned value, so -1 becomes "ff" and the digest is
        // always 40 hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
