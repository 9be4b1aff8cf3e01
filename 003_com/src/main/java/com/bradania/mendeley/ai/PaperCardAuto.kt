package com.bradania.mendeley.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId

/**
 * Decides when a card is made without being asked for. The switch is off by
 * default and remembered across launches.
 *
 * The rules in one place:
 * * Only papers added after the switch was turned on. Turning it on stamps
 *   a moment; nothing added before then is ever swept up.
 * * Each paper is tried at most once. The remembered ids are capped at
 *   [TRIED_MEMORY], so the oldest age out.
 * * On a card's own key: only once its host is approved, and at most
 *   [DAILY_CAP] per day, counted in [LEDGER_KEY].
 * * The oldest arrivals go first ([next]), skipping papers that already have a card.
 *
 * Plain persisted state in [prefs].
 */
class PaperCardAuto(private val prefs: OwnKeyPrefs) {

    /** Whether the switch is on. Reads [revision] so snapshot readers see changes. */
    val isEnabled: Boolean get() {
        // Reading revision makes a snapshot reader recompose when the plain prefs value changes.
        follow()
        return prefs.bool(ENABLED_KEY)
    }

    /** Bumped on every change so snapshot readers notice it. */
    var revision by mutableIntStateOf(0)
        private set

    /**
     * Only reads the state; prefs alone would give Compose nothing to observe.
     */
    private fun follow(): Int = revision

    /**
     * Turn it on or off. Turning it off also resets the start moment and forgets
     * the approved own-key host.
     *
     * Turning it on stamps the moment from which papers count, unless one is
     * already set.
     */
    fun setEnabled(on: Boolean, nowMillis: Long = System.currentTimeMillis()) {
        prefs.setBool(ENABLED_KEY, on)
        when {
            // An existing start moment is kept, so switching on twice never moves it later and
            // never hides papers added in between.
            on && sinceMillis == null -> prefs.setLong(SINCE_KEY, nowMillis)
            !on -> {
                // Zero counts as unset in sinceMillis, so the next switch-on stamps a fresh
                // moment.
                prefs.setLong(SINCE_KEY, 0)
                prefs.setString(OWN_KEY_HOST_KEY, null)
            }
        }
        // Every write must bump this, or readers keep showing the old value.
        revision++
    }

    /**
     * The listener has approved making cards in the background on this host's
     * own key. Only one host is remembered: another host needs approval again.
     */
    fun approveOwnKey(host: String) {
        prefs.setString(OWN_KEY_HOST_KEY, host)
        revision++
    }

    /** Whether [host] is the approved one. */
    fun ownKeyApproved(host: String): Boolean {
        follow()
        return prefs.string(OWN_KEY_HOST_KEY) == host
    }

    /**
     * Whether a card may be made in the background.
     *
     * Without an own key, [deviceAllows] decides; with one, its host must be
     * approved ([approveOwnKey]) and fewer than [DAILY_CAP] made today.
     */
    fun allows(
        ownKeyHost: String?,
        deviceAllows: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = when (ownKeyHost) {
        // Without an own key the daily cap does not apply; only the device setting decides.
        null -> deviceAllows
        else -> ownKeyApproved(ownKeyHost) && madeToday(nowMillis) < DAILY_CAP
    }

    /** Moment of switching-on, epoch millis; `null` when not set. */
    val sinceMillis: Long? get() =
        prefs.long(SINCE_KEY).takeIf { it > 0 }

    /** Ids of the papers already tried. */
    fun tried(): Set<String> =
        prefs.string(TRIED_KEY)?.split('\n')?.filterTo(HashSet()) { it.isNotEmpty() } ?: emptySet()

    /** Remember that we've looked at this paper. Past [TRIED_MEMORY] the oldest ages out. */
    fun markTried(fileId: String) {
        val all = (prefs.string(TRIED_KEY)?.split('\n')
            ?.filter { it.isNotEmpty() && it != fileId } ?: emptyList()) + fileId
        // Keeps the newest 2,000 ids; with 2,001 the first one written is dropped and that paper
        // could be tried again.
        prefs.setString(TRIED_KEY, all.takeLast(TRIED_MEMORY).joinToString("\n"))
    }

    /** Cards counted in the ledger for today's calendar day in [zone]. */
    fun madeToday(nowMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Int {
        val (day, count) = prefs.string(LEDGER_KEY)?.split('|')?.takeIf { it.size == 2 } ?: return 0
        // The ledger only counts for the day it names, so the first check on a new calendar day
        // reads 0 without any reset being written.
        return if (day == Companion.day(nowMillis, zone)) count.toIntOrNull() ?: 0 else 0
    }

    /** Counts one more card for today in the ledger that [allows] checks. */
    fun countToday(nowMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) {
        // Read-then-write of the ledger, e.g. "2024-05-01|3" becomes "...|4"; on a new day the old
        // count is dropped and it restarts at 1.
        prefs.setString(LEDGER_KEY, "${day(nowMillis, zone)}|${madeToday(nowMillis, zone) + 1}")
    }

    /** An added paper the engine may make a card for. */
    data class Candidate<T>(val fileId: String, val arrivedAtMillis: Long, val paper: T)

    companion object {
        const val ENABLED_KEY = "bradania.ai.cards.auto"
        const val SINCE_KEY = "bradania.ai.cards.auto.since"
        const val OWN_KEY_HOST_KEY = "bradania.ai.cards.auto.ownKeyHost"
        const val LEDGER_KEY = "bradania.ai.cards.auto.ledger"
        const val TRIED_KEY = "bradania.ai.cards.auto.tried"

        /** Most cards per day on an own key. */
        const val DAILY_CAP = 20

        /** How many tried ids are remembered. */
        const val TRIED_MEMORY = 2_000

        /** Tick interval: five minutes. */
        const val TICK_MILLIS = 5 * 60_000L

        /**
         * Picks the oldest candidate that arrived at or after [sinceMillis], is not
         * in [tried], and has no card yet according to [hasCard].
         */
        fun <T> next(
            candidates: List<Candidate<T>>,
            sinceMillis: Long,
            tried: Set<String>,
            hasCard: (Candidate<T>) -> Boolean,
        ): Candidate<T>? = candidates
            .asSequence()
            .filter { it.arrivedAtMillis >= sinceMillis && it.fileId !in tried }
            .sortedBy { it.arrivedAtMillis }
            .firstOrNull { !hasCard(it) }

        /** Calendar day of [millis] in [zone], as an ISO date. */
        fun day(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
            Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toString()
    }
}
