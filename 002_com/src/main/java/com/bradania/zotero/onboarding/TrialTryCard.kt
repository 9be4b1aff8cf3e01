package com.bradania.zotero.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * The feature-discovery card above the trial row: three durable bools plus the
 * engagement facts, resolved through one pure [Rule], the only place
 * suppression/eligibility lives.
 *
 * Two different cards:
 * - **First steps** ([FirstStepsChecklist]'s card) is the nudge toward a first
 *   full read.
 * - **Try card** (this file) is the reader nudge above the trial row: pen &
 *   annotate plus the dual-column recap.
 *
 * It shows iff: welcome is behind, trial is active, not dismissed, and First
 * steps shows nothing, is done, or is at its Read step. A row per side already
 * tried retires; all retired = never shows. X sets dismissed forever.
 */
object TrialTryCard {

    const val PREFS = "try-card"
    const val KEY_DISMISSED = "bradania.tryCard.dismissed"
    const val KEY_SHOWN = "bradania.tryCard.shown"
    const val KEY_INK_TRIED = "bradania.tryCard.inkTried"
    const val KEY_SPLIT_TRIED = "bradania.tryCard.splitTried"

    data class Facts(
        val welcomeIsBehind: Boolean,
        val trialActive: Boolean,
        val dismissed: Boolean,
        val inkTried: Boolean,
        val splitTried: Boolean,
        /** True when the recap row can't fit. */
        val compactWidth: Boolean,
        /** What First steps renders right now. */
        val firstStepsCard: FirstStepsChecklist.Display?,
    )

    /** Which rows the card renders: a pen/annotate row and/or the recap row. */
    data class Card(val showsInk: Boolean, val showsSplit: Boolean)

    /**
     * The pure decision, every guard in one place.
     * Non-null means the card shows with exactly [Card.showsInk]/
     * [Card.showsSplit] rows; null means it stays hidden.
     */
    object Rule {
        fun card(facts: Facts): Card? {
            if (!facts.welcomeIsBehind) return null
            if (!facts.trialActive) return null
            if (facts.dismissed) return null         // X kills it forever
            // First steps showing any step other than Read suppresses the card.
            if (!firstStepsAllows(facts.firstStepsCard)) return null
            // A row per side still untried.
            val showsInk = !facts.inkTried
            // The recap row also hides on compact width, without being marked tried, so it can
            // reappear on a wider layout.
            val showsSplit = !facts.splitTried && !facts.compactWidth
            // Both rows retired (or ink tried on a compact screen) yields null rather than an
            // empty card.
            return if (showsInk || showsSplit) Card(showsInk, showsSplit) else null
        }

        /**
         * Exhaustive over Display: null and Done allow the card; Current allows it only at the
         * READING step.
         */
        fun firstStepsAllows(display: FirstStepsChecklist.Display?): Boolean = when (display) {
            null, FirstStepsChecklist.Display.Done -> true
            is FirstStepsChecklist.Display.Current -> display.step == FirstStepsChecklist.Step.READING
        }
    }

    /**
     * Volatile so a store set by init on one thread is seen by callers on another.
     */
    @Volatile private var store: SharedPreferences? = null

    /**
     * Observable state, so Composables reading these recompose when a flag flips.
     */
    var dismissed by singletonStateOf(false)
        private set
    var inkTried by singletonStateOf(false)
        private set
    var splitTried by singletonStateOf(false)
        private set

    /** Persisted so the shown analytics fires only once. */
    var shown: Boolean = false
        private set

    fun init(context: Context) {
        useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /** Test seam: loads a provided store and syncs state. */
    internal fun useStore(prefs: SharedPreferences?) {
        store = prefs
        dismissed = prefs?.getBoolean(KEY_DISMISSED, false) ?: false
        shown = prefs?.getBoolean(KEY_SHOWN, false) ?: false
        inkTried = prefs?.getBoolean(KEY_INK_TRIED, false) ?: false
        splitTried = prefs?.getBoolean(KEY_SPLIT_TRIED, false) ?: false
    }

    /** The facts → rule wiring, for reactive callers (Composables). */
    fun facts(
        welcomeIsBehind: Boolean,
        trialActive: Boolean,
        compactWidth: Boolean,
        firstStepsCard: FirstStepsChecklist.Display?,
    ): Facts = Facts(
        welcomeIsBehind = welcomeIsBehind,
        trialActive = trialActive,
        dismissed = dismissed,
        inkTried = inkTried,
        splitTried = splitTried,
        compactWidth = compactWidth,
        firstStepsCard = firstStepsCard,
    )

    /** Convenience for singleton callers: facts → rule in one step. */
    fun card(
        welcomeIsBehind: Boolean,
        trialActive: Boolean,
        compactWidth: Boolean,
        firstStepsCard: FirstStepsChecklist.Display?,
    ): Card? = if (store == null) null else Rule.card(facts(welcomeIsBehind, trialActive, compactWidth, firstStepsCard))

    /**
     * Without a store nothing is recorded, so the event waits until init; after that it fires at
     * most once across launches.
     */
    fun noteShown() {
        val prefs = store ?: return
        // The in-memory flag guards repeat calls within a session; the persisted key guards later
        // launches via useStore.
        if (shown) return
        shown = true
        prefs.edit { putBoolean(KEY_SHOWN, true) }
        Analytics.onboardingTryCard(Analytics.TryCardEvent.SHOWN)
    }

    /** Reports a tap on one of the card's rows. */
    fun noteTapped(feature: Analytics.TryCardFeature) {
        Analytics.onboardingTryCard(Analytics.TryCardEvent.TAPPED, feature)
    }

    /**
     * Unlike the tried flags, there is no early return when already dismissed, so a repeat call
     * writes again and logs another DISMISSED event.
     */
    fun dismiss() {
        val prefs = store ?: return
        dismissed = true
        prefs.edit { putBoolean(KEY_DISMISSED, true) }
        Analytics.onboardingTryCard(Analytics.TryCardEvent.DISMISSED)
    }

    /**
     * Idempotent: only the first call after load writes the key.
     */
    fun noteInkTried() {
        val prefs = store ?: return
        if (inkTried) return
        inkTried = true
        prefs.edit { putBoolean(KEY_INK_TRIED, true) }
    }

    fun noteSplitTried() {
        val prefs = store ?: return
        if (splitTried) return
        splitTried = true
        prefs.edit { putBoolean(KEY_SPLIT_TRIED, true) }
    }

    /**
     * The most recently opened of the user's own papers ([libraryIds]).
     * When none of them has been opened, falls back to the remembered
     * reading target if it is still in the library; otherwise null.
     */
    fun lastOwnPaperId(libraryIds: Collection<String>): String? {
        // Reuses the argument when it is already a Set, so a large library list isn't copied just
        // for membership checks.
        val own = if (libraryIds is Set) libraryIds else libraryIds.toSet()
        // An empty library has no own papers, so neither the opened map nor the remembered target
        // can match.
        if (own.isEmpty()) return null
        val opened = ReadingStateStore.openedPapers()
            .filterKeys { it in own }
        // Recency decides; an exact-millisecond tie falls to `maxByOrNull`'s
        // first max, i.e. map iteration order.
        val mostRecent = opened.maxByOrNull { it.value.openedAt }
        // A non-null result is always one of the caller's ids, because the map was filtered to own
        // first.
        if (mostRecent != null) return mostRecent.key
        // Nothing opened yet: use the remembered reading target, but only if
        // it is still in the library.
        return FirstStepsChecklist.readingTarget()?.takeIf { it in own }
    }
}
