package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Edge-triggered, once-per-install milestones. Each is a single
 * `milestone_reached` event carrying the symbolic step and its coarse
 * install-age band ([UsageMeter.Band.installAge]), and nothing else — never a
 * paper, annotation, or count.
 *
 * Dedup is device-local and persisted: "first" means first on *this install*, so
 * a reinstall re-fires. Reach points call [reach]; the call is cheap and
 * idempotent, so a caller may fire on every hit and only the first ever lands.
 * All of it is gated on the analytics opt-in through the shared gate.
 */
object Milestones {

    /**
     * Symbolic step names, also the on-the-wire `step` value. Dedup is per-step,
     * so firing order is not assumed.
     */
    enum class Step(internal val wire: String) {
        /** First paper opened. */
        FIRST_PAPER_OPENED("first_paper_opened"),
        /** First annotation created. */
        FIRST_ANNOTATION("first_annotation"),
        /** First ink. */
        FIRST_INK("first_ink"),
        /** First sync. */
        FIRST_SYNC("first_sync"),
        /** First export run. */
        FIRST_EXPORT("first_export"),
        /** First search. */
        FIRST_SEARCH("first_search"),
        /** First theme send. */
        FIRST_THEME_SEND("first_theme_send"),
        /** First entry into the split workspace. */
        FIRST_SPLIT("first_split"),
        /** A paper other than the first one is opened. */
        SECOND_PAPER("second_paper"),
    }

    /**
     * Reader for the install creation time (ms since epoch); null = not
     * provided, in which case the install age is unknown. A successful read is
     * memoized; setting a new reader clears it.
     */
    @Volatile var installedAt: (() -> Long?)? = null
        set(value) { field = value; installedAtRead = null }

    /**
     * Cached result of the reader; stays null after a null or failed read.
     */
    @Volatile private var installedAtRead: Long? = null

    /** Install creation time (ms since epoch), or null when unknown or unreadable. */
    fun installedAtMillis(): Long? {
        // Once a read has succeeded, the reader is not invoked again until a new one is set.
        installedAtRead?.let { return it }
        // A throwing reader yields null instead of an exception; null results are not cached, so
        // the next call retries the read.
        return runCatching { installedAt?.invoke() }.getOrNull()?.also { installedAtRead = it }
    }

    /** Milliseconds since install, or null when the install time is unknown. */
    fun installAgeMillis(): Long? = installedAtMillis()?.let { now() - it }

    /** The install age as a coarse [UsageMeter.Band] value. */
    fun installAge(): String = UsageMeter.Band.installAge(installAgeMillis())

    private const val PREFS = "analytics_milestones"
    private const val KEY_REACHED = "reached"
    private const val KEY_FIRST_PAPER = "first_paper"

    /**
     * Null until init or useStore; until then reach and paperOpened drop everything.
     */
    @Volatile private var store: Store? = null
    /**
     * Checked on every call, so milestones reached before opt-in are dropped, not deferred.
     */
    @Volatile internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady }
    @Volatile internal var now: () -> Long = { System.currentTimeMillis() }

    fun init(context: Context) {
        // Later init calls keep the existing store, including one installed through useStore.
        if (store != null) return
        store = PrefsStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    internal fun useStore(replacement: Store?) { store = replacement }

    /**
     * Record that [step] was reached, emitting its one milestone event if it has
     * not fired on this install. Cheap and safe to call on every occurrence —
     * only the first lands. Dropped before init, before opt-in, and after the
     * step has already fired.
     */
    fun reach(step: Step) {
        // The annotation counter is fed on every hit, ahead of the store and
        // opt-in checks.
        if (step == Step.FIRST_ANNOTATION) Analytics.annotationCounted()
        // Before init nothing is recorded, so a step hit early can still fire later once the store
        // exists.
        val st = store ?: return
        if (!gateOpen()) return
        // Check and mark happen under one lock so two concurrent callers cannot both emit the same
        // step.
        synchronized(this) {
            if (step.wire in st.reached()) return
            st.markReached(step.wire)
        }
        // Emitted outside the lock, after the step is already persisted; only the caller that won
        // the check reaches this line.
        Analytics.milestoneReached(step, installAge())
    }

    /**
     * Note that [paperKey] was opened: marks the first paper, records its step,
     * and emits `second_paper` when a *different* paper is opened later.
     */
    fun paperOpened(paperKey: String) {
        val st = store ?: return
        if (!gateOpen()) return
        // The first paper key is written once; every later open reads back the stored key.
        val first = synchronized(this) {
            val current = st.firstPaper()
            if (current == null) { st.setFirstPaper(paperKey); paperKey } else current
        }
        reach(Step.FIRST_PAPER_OPENED)
        // Example: first paper A, then opening B emits second_paper, while reopening A does not.
        // Repeat emissions are stopped by reach's dedup.
        if (first != paperKey) reach(Step.SECOND_PAPER)
    }

    // ---------------- storage seam ----------------

    internal interface Store {
        fun reached(): Set<String>
        fun markReached(step: String)
        fun firstPaper(): String?
        fun setFirstPaper(key: String)
    }

    private class PrefsStore(private val p: SharedPreferences) : Store {
        override fun reached(): Set<String> =
            p.getStringSet(KEY_REACHED, null) ?: emptySet()
        /**
         * A fresh set is stored instead of changing the one getStringSet returned, since
         * SharedPreferences does not allow that instance to be modified.
         */
        override fun markReached(step: String) =
            p.edit { putStringSet(KEY_REACHED, HashSet(reached()) + step) }
        override fun firstPaper(): String? = p.getString(KEY_FIRST_PAPER, null)
        override fun setFirstPaper(key: String) { p.edit { putString(KEY_FIRST_PAPER, key) } }
    }
}
