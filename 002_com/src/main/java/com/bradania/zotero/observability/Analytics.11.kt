package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.billing.Entitlements
import java.time.Instant
import java.time.ZoneId

object Analytics {

    object Retention {
        const val KEY_OWNED_SINCE = "bradania.purchase.ownedSince"
        const val KEY_REVOKED_SENT = "bradania.analytics.revokedSent"
        const val KEY_PAYWALLS_SHOWN = "bradania.analytics.paywallShownCount"
        const val KEY_TRIAL_DAY_TOLD = "bradania.analytics.trialDayLastSent"
        const val KEY_PAPERS_OPENED = "bradania.analytics.papersOpened"
        const val KEY_LIBRARY_LOADED_DAY = "bradania.analytics.libraryLoadedLastSent"
        private const val PREFS = "analytics_retention"
        const val DAY_MILLIS = 86_400_000L

        @Volatile
        internal var storage: Storage? = null
            private set

        @Volatile
        internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady() }

        @Volatile
        internal var now: () -> Long = { System.currentTimeMillis() }

        @Volatile
        internal var zone: () -> ZoneId = { ZoneId.systemDefault() }

        @Volatile
        var entitlements: (() -> Entitlements)? = null

        internal var showing: Showing? = null
        internal var session: Session? = null
        internal var emptyTold: Boolean = false

        fun init(context: Context) {
            // A second call keeps the first storage, so a store set through useStore is not
            // replaced by init.
            if (storage != null) return
            storage = PrefsStorage(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            )
        }

        internal fun useStore(replacement: Storage?) {
            storage = replacement
        }

        internal fun resetForTests() {
            // Cleared under the same lock as firstToday so a reset does not interleave with a
            // check in progress.
            synchronized(this) {
                showing = null
                session = null
                emptyTold = false
            }
        }

        /** True at most once per local calendar day for [key]; records the day when it answers true. */
        internal fun firstToday(key: String): Boolean {
            // With no storage installed (init not yet called) the answer is always false, so
            // nothing is recorded before init.
            val kept = storage ?: return false
            if (!gateOpen()) return false
            // The day is the local calendar day in zone(), counted as days since 1970-01-01; a
            // change of time zone can move it by one, so the same instant may count as a new day.
            val today = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate().toEpochDay()
            // The read and the write sit under one lock so two callers on the same day cannot both
            // get true; the gate and clock are read outside it.
            synchronized(this) {
                // A missing key reads as null, which never equals a day number, so the first call
                // for a key answers true.
                if (kept.long(key) == today) return false
                kept.setLong(key, today)
                return true
            }
        }

        private class PrefsStorage(private val prefs: SharedPreferences) : Storage {
            override fun long(key: String): Long? =
                if (prefs.contains(key)) prefs.getLong(key, 0L) else null

            override fun setLong(key: String, value: Long?) {
                prefs.edit {
                    // A null value removes the key, so the next long(key) reads null again.
                    if (value == null) remove(key) else putLong(key, value)
                }
            }
        }

        class Session(val startedAt: Long) {
            var papers: Int = 0
            var annotations: Int = 0
        }

        class Showing(val context: String, val gate: PaywallGate?, val at: Long)

        interface Storage {
            fun long(key: String): Long?

            fun setLong(key: String, value: Long?)
        }
    }

    object RetentionBand {
        /** Coarse bands so the events stay groupable instead of one value per day. */
        fun daysOwned(days: Long): String = when {
            // Zero and negative spans both fall in "0"; 3 days gives "1-3", 30 gives "15-30", 31
            // gives "31+".
            days < 1 -> "0"
            days <= 3 -> "1-3"
            days <= 7 -> "4-7"
            days <= 14 -> "8-14"
            days <= 30 -> "15-30"
            else -> "31+"
        }

        /** Days of the trial used, topping out at "14". */
        fun trialDaysUsed(days: Long): String = when {
            // Same cut points as daysOwned up to 7, then 8-13 and everything from 14 up as "14",
            // so a late or overrun trial never leaves the top band.
            days < 1 -> "0"
            days <= 3 -> "1-3"
            days <= 7 -> "4-7"
            days <= 13 -> "8-13"
            else -> "14"
        }

        /** Current trial day: start, early days, mid-trial and the last day. */
        fun trialDay(day: Int): String = when {
            // Day 0 and below count as day "1"; day 14 and anything later read as "14".
            day <= 1 -> "1"
            day <= 3 -> "2-3"
            day <= 7 -> "4-7"
            day <= 13 -> "8-13"
            else -> "14"
        }

        /** An empty library gets its own band; big ones band wide. */
        fun library(n: Int): String = when {
            // Negative counts band with empty as "0"; 10 gives "1-10", 1000 gives "101-1000".
            n < 1 -> "0"
            n <= 10 -> "1-10"
            n <= 100 -> "11-100"
            n <= 1000 -> "101-1000"
            else -> "1001+"
        }

        /** Which occurrence this is: the first few apart, the rest lumped together. */
        fun nth(n: Long): String = when {
            // Zero and below read as the first occurrence; 4 gives "4-9", 10 gives "10+".
            n <= 1 -> "1"
            n <= 3 -> "2-3"
            n <= 9 -> "4-9"
            else -> "10+"
        }
    }

    /**
     * The wire strings are sent as event values, so renaming one splits existing data; the enum
     * names can change freely.
     */
    enum class ReviewTrigger(val wire: String) {
        PURCHASE("purchase"),
        ENGAGEMENT("engagement"),
    }

    enum class Screen(val wire: String) {
        LIBRARY("library"),
        READER("reader"),
        ONBOARDING("onboarding"),
    }

    object Search {
        /**
         * Every search builder uses the same event name, "Search.run"; they differ only in their
         * parameters.
         */
        fun plain(scope: String, words: Int, hits: Int): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits)

        fun inPaper(
            words: Int,
            hits: Int,
            surface: Surface,
            scope: String = "reader",
        ): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits) + mapOf(
                "area" to SearchArea.IN_PAPER.wire,
                "surface" to surface.wire,
            )

        fun crossPaper(
            scope: String,
            words: Int,
            hits: Int,
            byKind: CrossPaperHits,
        ): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits) + buildMap {
                put("area", SearchArea.CROSS_PAPER.wire)
                // A null count for a kind leaves its key out rather than sending a zero band.
                byKind.text?.let { put("text_hits", UsageMeter.Band.count(it)) }
                byKind.notes?.let { put("note_hits", UsageMeter.Band.count(it)) }
                byKind.ink?.let { put("ink_hits", UsageMeter.Band.count(it)) }
            }

        fun libraryField(words: Int, hits: Int, field: SearchField): Pair<String, Map<String, String>> =
            "Search.run" to base("library", words, hits) + mapOf(
                "area" to SearchArea.LIBRARY_FIELD.wire,
                "field" to field.wire,
            )

        private fun base(scope: String, words: Int, hits: Int): Map<String, String> = mapOf(
            "scope" to scope,
            "words" to Analytics.wordsBand(words),
            "hits" to UsageMeter.Band.count(hits),
        )
    }

    /** Where a search ran: inside one paper, across papers, or in a library field. */
    enum class SearchArea(val wire: String) {
        IN_PAPER("in_paper"),
        CROSS_PAPER("cross_paper"),
        LIBRARY_FIELD("library_field"),
    }

    enum class SearchField(val wire: String) {
        TEXT("text"),
        DOI("doi"),
        TAG("tag"),
    }

    enum class Setting(val wire: String) {
        SPLIT_DIRECTION("split_direction"),
        DEFAULT_LAYOUT("default_layout"),
        SCROLL_MODE("scroll_mode"),
        PAGE_LAYOUT("page_layout"),
        APPEARANCE("appearance"),
        PDF_DARK("pdf_dark"),
        PAGE_COLOR("page_color"),
        READING_THEME("reading_theme"),
        READING_FONT_SIZE("reading_font_size"),
        TOOLBAR_PRESET("toolbar_preset"),
        FIGURE_SLOT_SIDE("figure_slot_side"),
        HANDWRITING_SEARCH("handwriting_search"),
        WATCH_FOLDER_MODE("watch_folder_mode"),
        NOTES_FOLDER("notes_folder"),
        CITATION_KEY_FORM("citation_key_form"),
        CITATION_STYLE("citation_style"),
        TRANSFER_NOTIFICATIONS("transfer_notifications"),
        TRIAL_REMINDERS("trial_reminders"),
        ICLOUD_BACKUP("icloud_backup"),
        EINK("eink"),
        DEVICE_ROLE("device_role"),
        RENAME_TEMPLATE("rename_template"),
        APP_LANGUAGE("app_language"),
        REORDER("reorder"),
        AI_ENGINE("ai_engine"),
        READING_CLEAN_SCREEN("reading_clean_screen"),
    }

    enum class SignInOrigin(val wire: String) {
        ONBOARDING("onboarding"),
        SIDEBAR("sidebar"),
        ACCOUNT("account"),
        PAYWALL("paywall"),
        TRIAL("trial"),
    }

    enum class SignInPage(val wire: String) {
        LOGIN("login"),
        CONSENT("consent"),
        REGISTER("register"),
        OTHER("other"),
    }

    /** Which account flow a sign-in used — the web flow or a pasted API key. */
    enum class SignInVia(val wire: String) {
        WEB("web"),
        API_KEY("api_key"),
    }

    enum class SplitDirection(val wire: String) {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical"),
    }

    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle"),
    }

    enum class SupportFrom(val wire: String) {
        SETTINGS("settings"),
        PAYWALL("paywall"),
        ERROR_SHEET("error_sheet"),
        TRIAL_EXPIRED("trial_expired"),
    }

    enum class Surface(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        LIBRARY("library"),
        THEME("theme"),
        SHELF("shelf"),
    }
}
