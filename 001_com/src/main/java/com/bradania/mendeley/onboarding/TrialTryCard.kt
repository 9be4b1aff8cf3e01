package com.bradania.mendeley.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * "Try these while you explore". Once the user is past the welcome card and the trial is
 * running, suggests document ink, search and export with tap targets; each feature drops off the
 * card once tried, and the whole card can be dismissed.
 *
 * Persisted in its own SharedPreferences file.
 *
 * `shown` does not gate [card]; it is persisted and exposed, and [noteShown] emits the
 * `shown` analytics event the first time.
 */
object TrialTryCard {

    /**
     * Changing this file name or any key below loses the progress users have already saved.
     */
    const val PREFS: String = "try-card"
    const val KEY_DISMISSED: String = "bradania.tryCard.dismissed"
    const val KEY_SHOWN: String = "bradania.tryCard.shown"
    const val KEY_INK_TRIED: String = "bradania.tryCard.inkTried"
    const val KEY_SEARCH_TRIED: String = "bradania.tryCard.searchTried"
    const val KEY_EXPORT_TRIED: String = "bradania.tryCard.exportTried"

    /**
     * Volatile so a store set by init on one thread is seen by callers on others.
     */
    @Volatile
    private var store: SharedPreferences? = null

    /**
     * These flags are Compose state, so UI reading them recomposes when a tap or dismiss changes
     * them.
     */
    var dismissed: Boolean by singletonStateOf(false)
        private set
    var inkTried: Boolean by singletonStateOf(false)
        private set
    var searchTried: Boolean by singletonStateOf(false)
        private set
    var exportTried: Boolean by singletonStateOf(false)
        private set

    /** True once this card has been drawn at least once. */
    var shown: Boolean = false
        private set

    fun init(context: Context) {
        useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /** Points this object at [prefs] and refreshes from it; a `null` [prefs] reverts to the no-op default. */
    internal fun useStore(prefs: SharedPreferences?) {
        // The store is assigned before the flags are reloaded, so a card() call that sees the
        // store may still read the previous flags until the reload below finishes.
        store = prefs
        // Each flag defaults to false when the key is absent or prefs is null, so a fresh install
        // shows every feature.
        dismissed = prefs?.getBoolean(KEY_DISMISSED, false) ?: false
        shown = prefs?.getBoolean(KEY_SHOWN, false) ?: false
        inkTried = prefs?.getBoolean(KEY_INK_TRIED, false) ?: false
        searchTried = prefs?.getBoolean(KEY_SEARCH_TRIED, false) ?: false
        exportTried = prefs?.getBoolean(KEY_EXPORT_TRIED, false) ?: false
    }

    /** What this card's caller would gather from the live app state; [Rule.card] turns it into a [Card]. */
    data class Facts(
        val welcomeIsBehind: Boolean,
        val trialActive: Boolean,
        val dismissed: Boolean,
        val inkTried: Boolean,
        val searchTried: Boolean,
        val exportTried: Boolean,
        val firstStepsCard: FirstStepsChecklist.Display?,
        /** Papers opened — feeds [Rule.firstStepsAllows]. */
        val papersOpened: Int = 0,
        /** Whether search is available to the user. */
        val searchable: Boolean = true,
    )

    /** Which features the card shows; [features] lists them in display order. */
    data class Card(
        val showsInk: Boolean,
        val showsSearch: Boolean,
        val showsExport: Boolean,
    ) {
        /**
         * Recomputed on each read; the order is always ink, search, export.
         */
        val features: List<Analytics.TryCardFeature>
            get() = buildList {
                if (showsInk) add(Analytics.TryCardFeature.INK)
                if (showsSearch) add(Analytics.TryCardFeature.SEARCH)
                if (showsExport) add(Analytics.TryCardFeature.EXPORT)
            }
    }

    /** The card rule itself, working on plain [Facts] rather than the live singleton state. */
    object Rule {
        fun card(facts: Facts): Card? {
            // The checks run in order and all must pass: welcome behind, trial running, not
            // dismissed, first-steps allows.
            if (!facts.welcomeIsBehind) return null
            if (!facts.trialActive || facts.dismissed) return null
            // Don't show alongside the first-steps nudge while it still needs a paper opened.
            if (!firstStepsAllows(facts.firstStepsCard, facts.papersOpened)) return null
            val card = Card(
                showsInk = !facts.inkTried,
                // Search is only offered when something is searchable.
                showsSearch = facts.searchable && !facts.searchTried,
                showsExport = !facts.exportTried,
            )
            // With every feature tried, or search unavailable and the other two tried, the card
            // disappears just as if it had been dismissed.
            return card.takeIf { it.features.isNotEmpty() }
        }

        /**
         * False only while the first-steps checklist is on its papers step and no paper has been
         * opened yet.
         */
        fun firstStepsAllows(display: FirstStepsChecklist.Display?, papersOpened: Int): Boolean = when (display) {
            // No checklist on screen, or one already done, never blocks this card.
            null, FirstStepsChecklist.Display.Done -> true
            is FirstStepsChecklist.Display.Current ->
                display.step != FirstStepsChecklist.Step.PAPERS || papersOpened > 0
        }
    }

    /** Gathers the live [Facts] from this object's flags and [FirstStepsChecklist]. */
    fun facts(
        welcomeIsBehind: Boolean,
        trialActive: Boolean,
        firstStepsCard: FirstStepsChecklist.Display?,
        searchable: Boolean = true,
    ): Facts = Facts(
        welcomeIsBehind = welcomeIsBehind,
        trialActive = trialActive,
        dismissed = dismissed,
        inkTried = inkTried,
        searchTried = searchTried,
        exportTried = exportTried,
        firstStepsCard = firstStepsCard,
        papersOpened = FirstStepsChecklist.progress.papers.size,
        searchable = searchable,
    )

    /** Convenience wrapper around [Rule.card] using the live facts; `null` before [init]. */
    fun card(
        welcomeIsBehind: Boolean,
        trialActive: Boolean,
        firstStepsCard: FirstStepsChecklist.Display?,
        searchable: Boolean = true,
    ): Card? {
        // Before init (or after useStore(null)) the flags are all false, so this check keeps a
        // not-dismissed card from appearing off defaults that were never read from storage.
        store ?: return null
        return Rule.card(facts(welcomeIsBehind, trialActive, firstStepsCard, searchable))
    }

    /** Records that this card was drawn, emitting the `shown` event once. */
    fun noteShown() {
        val prefs = store ?: return
        // Checking after the store guard means a call before init neither sets shown nor uses up
        // the one-time event.
        if (shown) return
        shown = true
        prefs.edit { putBoolean(KEY_SHOWN, true) }
        Analytics.onboardingTryCard(Analytics.TryCardEvent.SHOWN)
    }

    /**
     * Records one tap on [feature]'s tap target — always emits the `tapped` event, then, only
     * for [Analytics.TryCardFeature.SEARCH]/[Analytics.TryCardFeature.EXPORT], also marks that
     * feature tried. Ink is marked separately through [noteInkTried].
     */
    fun noteTapped(feature: Analytics.TryCardFeature) {
        val prefs = store ?: return
        // The tapped event fires on every tap, including repeat taps on a feature that is already
        // tried; only the flag write is guarded.
        Analytics.onboardingTryCard(Analytics.TryCardEvent.TAPPED, feature)
        when (feature) {
            // Tapping ink does not mark it tried, so the ink target stays until noteInkTried runs.
            Analytics.TryCardFeature.INK -> Unit
            Analytics.TryCardFeature.SEARCH -> if (!searchTried) {
                searchTried = true
                prefs.edit { putBoolean(KEY_SEARCH_TRIED, true) }
            }
            Analytics.TryCardFeature.EXPORT -> if (!exportTried) {
                exportTried = true
                prefs.edit { putBoolean(KEY_EXPORT_TRIED, true) }
            }
        }
    }

    /** Dismisses the whole card, irrespective of which features remain, persisted permanently. */
    fun dismiss() {
        val prefs = store ?: return
        // Dismiss is not guarded by the current flag, so each call rewrites the key and emits
        // another dismissed event.
        dismissed = true
        prefs.edit { putBoolean(KEY_DISMISSED, true) }
        Analytics.onboardingTryCard(Analytics.TryCardEvent.DISMISSED)
    }

    /** Marks ink as tried. Idempotent, and emits no analytics. */
    fun noteInkTried() {
        val prefs = store ?: return
        if (inkTried) return
        inkTried = true
        prefs.edit { putBoolean(KEY_INK_TRIED, true) }
    }

    /**
     * The most recently opened paper id in [libraryIds], by `ReadingStateStore.openedPapers()`'
     * `openedAt`. When none of them has been opened yet, falls back to
     * [FirstStepsChecklist.readingTarget] if that is in [libraryIds].
     */
    fun lastOwnPaperId(libraryIds: Collection<String>): String? {
        // A caller's Set is used as is; any other collection is copied once so the membership
        // checks below stay cheap.
        val inLibrary = libraryIds as? Set<String> ?: libraryIds.toSet()
        if (inLibrary.isEmpty()) return null
        val opened = ReadingStateStore.openedPapers().filterKeys { it in inLibrary }
        // Latest openedAt wins; with no opened paper in the library, maxByOrNull gives null and
        // the checklist's reading target is tried instead.
        opened.maxByOrNull { it.value.openedAt }?.let { return it.key }
        return FirstStepsChecklist.readingTarget()?.takeIf { it in inLibrary }
    }
}
