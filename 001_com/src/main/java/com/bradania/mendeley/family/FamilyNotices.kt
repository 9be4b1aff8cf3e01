package com.bradania.mendeley.family

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/** In-app notices that promote the other apps of the family. */
object FamilyNotices {

    /** How long one in-app message stays on screen. */
    val VISIBLE_FOR_MILLIS: Long = com.bradania.family.FamilyNotices.VISIBLE_FOR.toMillis()

    /** The quiet interval between in-app messages. */
    val QUIET_FOR_MILLIS: Long = com.bradania.family.FamilyNotices.QUIET_FOR.toMillis()

    const val PREFS = "family"

    // One file holds the event counters, the per-product notice state and the
    // last-shown timestamp — one handle is enough.
    @Volatile
    private var prefs: SharedPreferences? = null

    /** Bumped on any change Compose must observe (enable/disable, close). */
    private val revisionState = singletonStateOf(0)
    var revision: Int
        get() = revisionState.value
        private set(value) {
            revisionState.value = value
        }

    /** Idempotent; nothing is persisted until [init] hands over a `Context`. */
    fun init(context: Context) {
        if (prefs == null) {
            // The application context is kept, so the object never holds an Activity. Later calls
            // with another context have no effect.
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    /**
     * Replaces the handle unconditionally, and null returns the object to its pre-init no-op
     * state.
     */
    internal fun useForTests(preferences: SharedPreferences?) {
        prefs = preferences
    }

    internal fun recordForTests(): SharedPreferences? = prefs

    /** The family counter for this [Analytics.Feature], or `null` when the family does not count it. */
    fun event(feature: Analytics.Feature): Event? = when (feature) {
        // Every copy variant is counted as a citation copy.
        Analytics.Feature.COPY_WITH_PAGE,
        Analytics.Feature.COPY_BIBTEX,
        Analytics.Feature.COPY_CITATION_KEY,
        Analytics.Feature.COPY_CITATION -> Event.CITE_COPY
        else -> null
    }

    /** The family counter for an [Analytics.ExportKind]; only theme exports are counted. */
    fun event(export: Analytics.ExportKind): Event? = when (export) {
        Analytics.ExportKind.THEME_MARKDOWN,
        Analytics.ExportKind.THEME_DOCX -> Event.CITE_EXPORT
        else -> null
    }

    /** Count [feature] against the family — a no-op for features the family does not count. */
    fun note(feature: Analytics.Feature) {
        // Features the family does not count return early without touching storage.
        note(event(feature) ?: return)
    }

    /** Count a [Analytics.ExportKind] against the family. */
    fun note(export: Analytics.ExportKind) {
        note(event(export) ?: return)
    }

    /** Count the family [event] — a no-op until [init] has run. */
    fun note(event: Event) {
        val p = prefs ?: return
        val key = Keys.count(event.wire)
        // Read-modify-write with no lock, so two notes racing on different threads can lose an
        // increment.
        p.edit { putInt(key, p.getInt(key, 0) + 1) }
    }

    /** How often [event] fired on this device; `0` before [init]. */
    fun count(event: Event): Int = prefs?.getInt(Keys.count(event.wire), 0) ?: 0

    /** Whether in-app messages are shown at all. */
    fun isEnabled(): Boolean = prefs?.getBoolean(Keys.ENABLED, true) ?: true

    fun setEnabled(on: Boolean) {
        prefs?.edit { putBoolean(Keys.ENABLED, on) }
        // Bumped even before init, when nothing was stored, so observers still recompose.
        revision++
    }

    /** Whether [rule] asks for a positive count that the counted event has reached. */
    fun isMet(rule: FamilyCatalog.NoticeRule, facts: Facts): Boolean =
        rule.count > 0 && (facts.counts[rule.event] ?: 0) >= rule.count

    /**
     * The notice to show right now, judged purely from [facts].
     *
     * A product whose visibility window is still open keeps its notice. Otherwise,
     * unless blocked or within the quiet interval, the first product that was never
     * shown, never closed and is not installed gets a notice once one of its rules
     * is met.
     */
    fun current(
        products: List<FamilyCatalog.Product>,
        facts: Facts,
    ): Notice? {
        if (!facts.enabled) return null
        for (entry in products) {
            // A product without shownAt was never shown. Here it is skipped and left to the second
            // loop.
            val shownAt = when {
                entry.id in facts.closed -> continue
                // Never offer what the reader already has.
                entry.id in facts.installed -> continue
                else -> facts.shownAt[entry.id] ?: continue
            }
            // Keeps an already-shown product only while 0 <= now - shownAt < VISIBLE_FOR_MILLIS. A
            // clock set back (negative difference) also drops it, and once the window ends the
            // product is skipped for good, since its shownAt stays set.
            if (facts.now - shownAt !in 0L..<VISIBLE_FOR_MILLIS) continue
            // The check runs only after an open window is found, so a blocked state hides a
            // visible notice instead of letting the second loop pick another product.
            if (facts.blocked) return null
            val rule = entry.notices.firstOrNull { isMet(it, facts) }
                ?: entry.notices.firstOrNull()
            return Notice(entry, rule)
        }
        // The quiet interval only gates new notices. An open window above was already returned
        // before this check.
        if (facts.blocked || isQuiet(facts.lastShownAt, facts.now)) return null
        for (entry in products) {
            if (
                entry.id in facts.shownAt ||
                entry.id in facts.closed ||
                entry.id in facts.installed
            ) continue
            // A product whose notices list is empty, or whose rules all ask for zero, is never
            // picked here.
            val rule = entry.notices.firstOrNull { isMet(it, facts) } ?: continue
            return Notice(entry, rule)
        }
        return null
    }

    /**
     * -1 marks "never shown". A stored negative time is treated the same way.
     */
    fun lastShownAt(): Long? = prefs?.getLong(Keys.LAST_SHOWN_AT, -1L)?.takeIf { it >= 0L }

    /** A message that went out within [QUIET_FOR_MILLIS] blocks the next one. */
    fun isQuiet(lastShownAt: Long?, now: Long): Boolean =
        lastShownAt != null && now - lastShownAt < QUIET_FOR_MILLIS

    /** The live facts; every field is captured in one pass so [current] stays pure. */
    fun facts(
        products: List<FamilyCatalog.Product>,
        installed: Set<String>,
        blocked: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Facts {
        // Read once so every field below comes from the same handle. A null handle yields zero
        // counts and empty sets, with enabled defaulting to true.
        val p = prefs
        return Facts(
            enabled = isEnabled(),
            blocked = blocked,
            counts = products.flatMap { it.notices }.map { it.event }.distinct()
                .associateWith { p?.getInt(Keys.count(it), 0) ?: 0 },
            installed = installed,
            shownAt = products.mapNotNull { entry ->
                p?.getLong(Keys.shownAt(entry.id), -1L)?.takeIf { it >= 0L }?.let { entry.id to it }
            }.toMap(),
            closed = products.filter { p?.getBoolean(Keys.closed(it.id), false) == true }
                .map { it.id }.toSet(),
            lastShownAt = p?.getLong(Keys.LAST_SHOWN_AT, -1L)?.takeIf { it >= 0L },
            now = now,
        )
    }

    // Written once and never cleared: once its window has elapsed, a product is
    // never offered again.
    fun noteShown(product: String, now: Long = System.currentTimeMillis()) {
        val p = prefs ?: return
        // The first call wins. Repeated calls while the notice stays on screen must not restart
        // its window or push the quiet interval forward.
        if (p.contains(Keys.shownAt(product))) return
        // Both keys go in one edit, so the product's window and the global quiet interval start
        // together.
        p.edit { putLong(Keys.shownAt(product), now).putLong(Keys.LAST_SHOWN_AT, now) }
    }

    /**
     * Dismisses [product] for good. Observers are told so the notice disappears
     * immediately.
     */
    fun close(product: String) {
        prefs?.edit { putBoolean(Keys.closed(product), true) }
        // Close bumps the revision even when prefs is null. The dismissal is then not persisted,
        // and the notice returns on the next read.
        revision++
    }

    /** The product to promote and the rule that picked it, if any. */
    data class Notice(
        val product: FamilyCatalog.Product,
        val rule: FamilyCatalog.NoticeRule?,
    )

    /** The frozen reading of reality that [current] judges — one data object per comparison. */
    data class Facts(
        val enabled: Boolean,
        val blocked: Boolean,
        val counts: Map<String, Int>,
        val installed: Set<String>,
        val shownAt: Map<String, Long>,
        val closed: Set<String>,
        val lastShownAt: Long?,
        val now: Long,
    )

    object Keys {
        const val ENABLED = "notices.enabled"
        const val LAST_SHOWN_AT = "notices.lastShownAt"
        /**
         * Counter keys use Event.wire, so renaming a wire value orphans the counts already stored.
         */
        fun count(event: String) = "count.$event"
        fun shownAt(product: String) = "notice.shownAt.$product"
        fun closed(product: String) = "notice.closed.$product"
    }

    /**
     * A user gesture the family's apps also count.
     *
     * `wire` is the name the counters are stored under.
     */
    enum class Event(val wire: String) {
        /** A citation was put on a clipboard. */
        CITE_COPY("citeCopy"),

        /** A theme was exported (markdown, docx). */
        CITE_EXPORT("citeExport"),

        /**
         * Never produced by either event() mapping, and only counted when noted directly.
         */
        LATEX_SEND("latexSend");

        companion object {
            /** The event for a wire id, or `null` when it is unknown. */
            fun of(wire: String): Event? = entries.firstOrNull { it.wire == wire }
        }
    }

}
