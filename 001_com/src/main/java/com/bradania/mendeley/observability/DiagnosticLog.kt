package com.bradania.mendeley.observability

import android.util.Log
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * A bounded in-memory record of recent events, one plain-language line per
 * event, kept for this launch only. Each line is also written to logcat and
 * passed to [observer].
 */
object DiagnosticLog {

    const val TAG = "BradaniaDiag"
    const val MEMORY_CAPACITY = 400

    /**
     * Guarded by synchronized on itself, since record and tail may run on different threads.
     */
    private val recent = ArrayDeque<String>()

    /** Marks the lines a failure wrote. */
    const val FAILURE_MARKER = "] ! "

    /** Notified with the category and message of every recorded line. */
    @Volatile
    var observer: ((category: String, message: String) -> Unit)? = null

    /** Record one line. [localDetail] is appended to [message] in the buffered
     *  and logged line, but is not passed to the observer. */
    fun record(category: String, message: String, localDetail: String = "") {
        // The timestamp is taken before the lock, so buffer order can differ slightly from
        // timestamp order under contention.
        val line = formatLine(Instant.now(), category, message + localDetail)
        synchronized(recent) {
            recent.addLast(line)
            // Dropping the oldest keeps at most MEMORY_CAPACITY lines, for example the 401st line
            // pushes out the first.
            while (recent.size > MEMORY_CAPACITY) recent.removeFirst()
        }
        // Wrapped so that a logging or observer failure never breaks the caller; the line is
        // already buffered by then.
        runCatching { Log.i(TAG, line) }
        runCatching { observer?.invoke(category, message) }
    }

    /** Record a failure: "! " then [what], and " · " then [detail] when there
     *  is one. */
    fun recordFailure(category: String, what: String, detail: String = "") {
        // "! " after the "] " of formatLine yields FAILURE_MARKER, which is how failure lines are
        // found in the tail.
        record(category, "! $what" + if (detail.isEmpty()) "" else " · $detail")
    }

    /** The buffered lines, oldest first. */
    fun tail(): List<String> = synchronized(recent) { recent.toList() }

    internal fun formatLine(at: Instant, category: String, message: String): String {
        // Whole seconds keep the prefix short, for example 2024-style ISO text with no fraction.
        val time = at.truncatedTo(ChronoUnit.SECONDS)
        // A newline would turn one line into several in the tail.
        val body = message.replace('\n', ' ').replace('\r', ' ')
        return "$time [$category] $body"
    }
}
