package com.bradania.mendeley.observability

import android.util.Log
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * An in-memory diagnostic log.
 *
 * Two places, one record:
 *  - A small in-memory ring of the last [MEMORY_CAPACITY] records.
 *  - Android logcat under [TAG].
 *
 * No file I/O.
 */
object DiagnosticLog {
    /** The logcat tag — `adb logcat -s BradaniaDiag`. */
    const val TAG = "BradaniaDiag"

    /** How many records the in-memory ring keeps. */
    const val MEMORY_CAPACITY = 400

    /** Marks a failure record: the text after the category bracket starts with `! `. */
    const val FAILURE_MARKER = "] ! "

    private val recent = ArrayDeque<String>()

    /** Receives the category and message of every record; anything it throws is swallowed. */
    @Volatile
    var observer: ((category: String, message: String) -> Unit)? = null

    /** Record one thing the app did or refused — a category plus a one-line description.
     *  Call from anywhere; never throws. */
    fun record(category: String, message: String) {
        // The timestamp is taken before the lock, so under contention the ring order can differ
        // slightly from timestamp order.
        val line = formatLine(Instant.now(), category, message)
        synchronized(recent) {
            recent.addLast(line)
            // Drops the oldest lines until the ring is back to MEMORY_CAPACITY; the 401st record
            // pushes out the first.
            while (recent.size > MEMORY_CAPACITY) recent.removeFirst()
        }
        // Logcat may throw outside a device (for example, in unit tests); the record is already
        // kept in memory either way.
        runCatching { Log.i(TAG, line) }
        // Runs outside the lock, so a slow or reentrant observer cannot block other threads that
        // are recording.
        runCatching { observer?.invoke(category, message) }
    }

    /** Records a failure as `! <what> · <detail>`; the detail part is left out when empty. */
    fun recordFailure(category: String, what: String, detail: String = "") {
        // For example, what "sync" with detail "timeout" gives "! sync · timeout", which
        // FAILURE_MARKER then finds after the category bracket.
        record(category, "! $what" + (if (detail.isEmpty()) "" else " · $detail"))
    }

    /** Everything remembered right now, oldest first. */
    fun tail(): List<String> = synchronized(recent) { recent.toList() }

    /** `<instant truncated to seconds> [category] message`, with line breaks turned into spaces. */
    internal fun formatLine(at: Instant, category: String, message: String): String =
        "${at.truncatedTo(ChronoUnit.SECONDS)} [$category] ${message.replace('\n', ' ').replace('\r', ' ')}"
}
