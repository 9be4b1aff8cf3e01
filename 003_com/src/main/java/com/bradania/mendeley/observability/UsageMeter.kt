package com.bradania.mendeley.observability

/**
 * In-memory aggregator for usage telemetry: ink strokes, figure pins,
 * workbench split sessions and command usage. Counts accumulate here and
 * [flush] drains them into [Analytics]; [Band] turns exact values into
 * magnitude bands.
 */
object UsageMeter {

    // region Ink — strokes per surface

    enum class InkSurface { PDF, READING }

    private var pdfStrokes = 0
    private var readingStrokes = 0

    /**
     * Ink counters are bumped under the object's lock because strokes can arrive from any thread
     * while flush drains them.
     */
    fun inkStroke(surface: InkSurface) {
        synchronized(this) {
            when (surface) {
                InkSurface.PDF -> pdfStrokes++
                InkSurface.READING -> readingStrokes++
            }
        }
        // Reached outside the lock so the milestone call never runs while this object's monitor is
        // held.
        Milestones.reach(Milestones.Step.FIRST_INK)
    }

    // endregion

    // region Workbench split session

    private var splitStartedAt: Long? = null
    private var splitPins = 0

    /**
     * Every pin counts toward the flushed total; it also counts toward the split session only
     * while one is open.
     */
    fun figurePinned() {
        synchronized(this) {
            figurePins++
            if (splitStartedAt != null) splitPins++
        }
    }

    fun splitOpened() {
        synchronized(this) {
            // A second open while a session runs keeps the first start time and pin count instead
            // of restarting.
            if (splitStartedAt != null) return
            splitStartedAt = System.currentTimeMillis()
            splitPins = 0
        }
        Milestones.reach(Milestones.Step.FIRST_SPLIT)
    }

    /** Drops any open split session without reporting it. */
    @Synchronized
    internal fun forgetSplitForTests() {
        splitStartedAt = null
        splitPins = 0
    }

    /**
     * The workbench detached — ends the session only when one is open
     * (no-op for a detach before [splitOpened]) and reports its duration,
     * pin count and [direction].
     */
    fun splitClosed(sameDocument: Boolean, direction: Analytics.SplitDirection? = null) {
        // Start and pins are captured and cleared atomically so a concurrent close reports the
        // session at most once.
        val startedAt: Long
        val pins: Int
        synchronized(this) {
            startedAt = splitStartedAt ?: return
            splitStartedAt = null
            pins = splitPins
            splitPins = 0
        }
        // Reported outside the lock; elapsed time comes from wall-clock millis, so a clock change
        // can skew it.
        Analytics.workbenchSplitSession(
            durationMs = System.currentTimeMillis() - startedAt,
            sameDocument = sameDocument,
            figurePins = pins,
            direction = direction,
        )
    }

    // endregion

    // region Figure pins

    private var figurePins = 0

    // endregion

    // region Command usage — (action, via) counts + remap keys

    private val commands = LinkedHashMap<Pair<String, Analytics.CommandVia>, Int>()
    private val remappedActions = HashSet<String>()

    fun commandUsed(action: String, via: Analytics.CommandVia, remapped: Boolean = false) {
        synchronized(this) {
            val key = action to via
            // The map keeps first-use order, so flush reports commands in the order they were
            // first seen.
            commands[key] = (commands[key] ?: 0) + 1
            // Remap is sticky per action until the next flush: one remapped use marks every via of
            // that action as remapped.
            if (remapped) remappedActions.add(action)
        }
    }

    // endregion

    // region Foreground

    private var foreground = false

    /** The window gained or lost focus; leaving the foreground drains what accrued ([flush]). */
    fun setForeground(focused: Boolean) {
        val left = synchronized(this) { (foreground && !focused).also { foreground = focused } }
        if (left) flush()
    }

    // endregion

    // region Drain

    /** Reports everything accrued since the last drain and resets the
     *  counters; an open split session is left untouched. */
    fun flush() {
        val pdf: Int; val reading: Int; val pins: Int
        val used: List<Pair<Pair<String, Analytics.CommandVia>, Int>>
        val remapped: Set<String>
        // Snapshot and reset happen under one lock so no event is lost or counted twice; reporting
        // follows outside it.
        synchronized(this) {
            pdf = pdfStrokes; reading = readingStrokes; pins = figurePins
            pdfStrokes = 0; readingStrokes = 0; figurePins = 0
            used = commands.entries.map { it.key to it.value }
            remapped = remappedActions.toSet()
            commands.clear(); remappedActions.clear()
        }
        // Empty categories send no event at all rather than zero counts.
        if (pdf > 0 || reading > 0) Analytics.inkStrokes(pdf, reading)
        if (pins > 0) Analytics.figurePins(pins)
        used.forEach { (key, count) ->
            Analytics.commandUsed(
                action = key.first, via = key.second, count = count,
                remapped = remapped.contains(key.first),
            )
        }
    }

    // endregion

    // region Bands

    /** Magnitude bands for usage values. Deliberate lossiness lives
     *  here — the underlying counts stay exact. */
    object Band {
        /**
         * Bounds are inclusive: 5 is "1-5", 6 is "6-20"; negative values fall into "0".
         */
        fun count(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 20 -> "6-20"
            n <= 100 -> "21-100"
            else -> "100+"
        }

        fun pages(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 10 -> "6-10"
            n <= 20 -> "11-20"
            else -> "21+"
        }

        /**
         * Upper bounds are exclusive: 30.0 is "30s-3m", 3600.0 is "1h+".
         */
        fun seconds(s: Double): String = when {
            s < 30 -> "<30s"
            s < 180 -> "30s-3m"
            s < 900 -> "3m-15m"
            s < 3600 -> "15m-1h"
            else -> "1h+"
        }

        fun webPage(s: Double): String = when {
            s < 5 -> "<5s"
            s < 30 -> "5-30s"
            s < 120 -> "30s-2m"
            else -> "2m+"
        }

        fun millis(ms: Long): String = when {
            ms < 500 -> "<0.5s"
            ms < 1000 -> "0.5-1s"
            ms < 2000 -> "1-2s"
            ms < 5000 -> "2-5s"
            ms < 10000 -> "5-10s"
            else -> "10s+"
        }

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

        fun accounts(n: Int): String = when {
            n < 1 -> "0"
            n == 1 -> "1"
            n == 2 -> "2"
            else -> "3+"
        }

        /** Age band in days for an elapsed time in milliseconds. `null` is
         *  a band of its own ("unknown"), never folded into 0d. */
        fun installAge(elapsedMillis: Long?): String {
            if (elapsedMillis == null) return "unknown"
            // Negative elapsed time clamps to 0d; whole days truncate, so 47 hours (169,200,000
            // ms) is 1 day, band "1d".
            val days = elapsedMillis.coerceAtLeast(0L) / 86_400_000L
            return when {
                days < 1 -> "0d"
                days < 2 -> "1d"
                days <= 7 -> "2-7d"
                days <= 30 -> "8-30d"
                days <= 90 -> "31-90d"
                else -> "90d+"
            }
        }
    }

    // endregion
}
