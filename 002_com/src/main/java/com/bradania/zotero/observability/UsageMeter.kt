package com.bradania.zotero.observability

import com.bradania.zotero.observability.Analytics.CommandVia

/**
 * Usage-mix aggregator. Counts are batched in memory and sent as coalesced events when [flush] is
 * called, rather than one event per use.
 *
 * State here is plain (not a Compose snapshot): incremented as events happen, read only on flush,
 * and cleared as it is read.
 */
object UsageMeter {

    /** Which ink surface a stroke landed on. */
    enum class InkSurface { PDF, READING }

    // All mutable state below is guarded by `this` (object monitor) so the counts can't race the flush.

    // Ink stroke counts per surface, sent as one event per flush.
    private var pdfStrokes = 0
    private var readingStrokes = 0

    // Pins captured since the last flush.
    private var figurePins = 0

    // Split: counts what happened *during* the split (pins made since it opened).
    private var splitStartedAt: Long? = null // epoch millis; non-null ⇒ a split is open
    private var splitPins = 0

    // Command adoption: (action, via) → uses, flushed as coalesced counts.
    private val commands = linkedMapOf<Pair<String, CommandVia>, Int>()

    // Actions used through a remapped shortcut since the last flush.
    private val remappedActions = hashSetOf<String>()

    // ----- Ink (counters only). -----

    fun inkStroke(surface: InkSurface) {
        synchronized(this) {
            when (surface) {
                InkSurface.PDF -> pdfStrokes++
                InkSurface.READING -> readingStrokes++
            }
        }
        // Called outside the lock, so the milestone call never runs while this object's monitor is
        // held.
        Milestones.reach(Milestones.Step.FIRST_INK)
    }

    // ----- Pins. -----

    /** One pin was captured; it is also counted into the open split session, if any. */
    @Synchronized
    fun figurePinned() {
        figurePins++
        if (splitStartedAt != null) splitPins++
    }

    // ----- Split: one coalesced session event per split session. -----

    fun splitOpened() {
        synchronized(this) {
            // A second open keeps the first start time and pin count, so the session measures from
            // the earliest open.
            if (splitStartedAt != null) return // re-entrant open changes nothing
            splitStartedAt = System.currentTimeMillis()
            splitPins = 0
        }
        Milestones.reach(Milestones.Step.FIRST_SPLIT)
    }

    // Test hook: clears any open split session without emitting an event.
    @Synchronized
    internal fun forgetSplitForTests() {
        splitStartedAt = null
        splitPins = 0
    }

    /**
     * The split closed. Emits one workbench split session event (duration, same-document flag, pins
     * captured, direction) and clears the session.
     *
     * No-op when no split is open, so a double close emits nothing.
     */
    fun splitClosed(sameDocument: Boolean, direction: Analytics.SplitDirection? = null) {
        val started: Long
        val pins: Int
        synchronized(this) {
            // The elvis return leaves the lock with nothing emitted, so only the first of two
            // racing closes reads the start time.
            started = splitStartedAt ?: return
            splitStartedAt = null
            // Read and reset under one lock, so a pin made after the close lands in no session and
            // is not counted twice.
            pins = splitPins.also { splitPins = 0 }
        }
        // Emitted outside the lock; the duration uses the close-time clock, so a split open for
        // 90,000 ms reports 90,000.
        Analytics.workbenchSplitSession(
            durationMs = System.currentTimeMillis() - started,
            sameDocument = sameDocument,
            figurePins = pins,
            direction = direction,
        )
    }

    // ----- Commands. -----

    /** A command was used via [via]; [remapped] marks use through a remapped shortcut. */
    @Synchronized
    fun commandUsed(action: String, via: CommandVia, remapped: Boolean = false) {
        val key = action to via
        // A new (action, via) pair starts at 1; the same action through two vias gives two
        // separate counts.
        commands[key] = (commands[key] ?: 0) + 1
        if (remapped) remappedActions += action
    }

    // ----- Flush: the coalesced events. -----

    /** Emit the aggregated events and clear the counters. */
    fun flush() {
        val pdf: Int
        val reading: Int
        val pins: Int
        val used: List<Pair<Pair<String, CommandVia>, Int>>
        val remapped: Set<String>
        // Snapshot and reset happen under one lock, so an increment lands either in this flush or
        // the next, never lost.
        synchronized(this) {
            pdf = pdfStrokes
            reading = readingStrokes
            pins = figurePins
            pdfStrokes = 0
            readingStrokes = 0
            figurePins = 0
            // Copied into a list before clear(), since the map is emptied in the same block;
            // insertion order is kept.
            used = commands.entries.map { it.key to it.value }
            remapped = remappedActions.toSet()
            commands.clear()
            remappedActions.clear()
        }

        // Emit outside the lock.
        if (pdf > 0 || reading > 0) Analytics.inkStrokes(pdf, reading)
        if (pins > 0) Analytics.figurePins(pins)
        // The remapped flag is per action, not per (action, via): an action remapped once marks
        // every via it was used through.
        used.forEach { (key, uses) ->
            Analytics.commandUsed(key.first, key.second, uses, key.first in remapped)
        }
    }

    // ----- Shared magnitude bands. -----

    object Band {
        /** Item-/document-count band: `0` · `1-5` · `6-20` · `21-100` · `100+`. */
        fun count(n: Int): String = when {
            // Zero and negative inputs both fall in "0".
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 20 -> "6-20"
            n <= 100 -> "21-100"
            else -> "100+"
        }

        /** Distinct-pages band: `0` · `1-5` · `6-10` · `11-20` · `21+`. */
        fun pages(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 10 -> "6-10"
            n <= 20 -> "11-20"
            else -> "21+"
        }

        /** Duration band (seconds): `<30s` · `30s-3m` · `3m-15m` · `15m-1h` · `1h+`. */
        fun seconds(s: Double): String = when {
            // Upper bounds are exclusive: exactly 30.0 s is "30s-3m", exactly 3600.0 s is "1h+".
            s < 30.0 -> "<30s"
            s < 180.0 -> "30s-3m"
            s < 900.0 -> "3m-15m"
            s < 3600.0 -> "15m-1h"
            else -> "1h+"
        }

        /** Web-page visit band (seconds): `<5s` · `5-30s` · `30s-2m` · `2m+`. */
        fun webPage(s: Double): String = when {
            s < 5.0 -> "<5s"
            s < 30.0 -> "5-30s"
            s < 120.0 -> "30s-2m"
            else -> "2m+"
        }

        /** Duration band (milliseconds): `<0.5s` · `0.5-1s` · `1-2s` · `2-5s` · `5-10s` · `10s+`. */
        fun millis(ms: Long): String = when {
            // Exactly 500 ms is "0.5-1s"; each bound belongs to the band above.
            ms < 500L -> "<0.5s"
            ms < 1_000L -> "0.5-1s"
            ms < 2_000L -> "1-2s"
            ms < 5_000L -> "2-5s"
            ms < 10_000L -> "5-10s"
            else -> "10s+"
        }

        /** Local-library-size band: `0` · `1-5` · `6-20` · `21-100` · `101-500` · `500+`. */
        fun library(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 20 -> "6-20"
            n <= 100 -> "21-100"
            n <= 500 -> "101-500"
            else -> "500+"
        }

        /** Group band: `0` · `1` · `2+`. */
        fun groups(n: Int): String = when {
            n < 1 -> "0"
            n == 1 -> "1"
            else -> "2+"
        }

        /** Account band: `0` · `1` · `2` · `3+`. */
        fun accounts(n: Int): String = when {
            n < 1 -> "0"
            n == 1 -> "1"
            n == 2 -> "2"
            else -> "3+"
        }

        /** Relative installation age in days; `unknown` when no elapsed time is given. */
        fun installAge(elapsedMillis: Long?): String {
            elapsedMillis ?: return "unknown"
            // Negative elapsed time is clamped to 0d; whole days are floored, so 47 hours
            // (169,200,000 ms) gives 1 day, "1d".
            val days = elapsedMillis.coerceAtLeast(0L) / (24L * 60 * 60 * 1000)
            return when {
                days < 1L -> "0d"
                days < 2L -> "1d"
                days <= 7L -> "2-7d"
                days <= 30L -> "8-30d"
                days <= 90L -> "31-90d"
                else -> "90d+"
            }
        }
    }
}
