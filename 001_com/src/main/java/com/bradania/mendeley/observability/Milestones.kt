package com.bradania.mendeley.observability

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

/**
 * Once-per-install product milestones, each recorded at most once.
 */
object Milestones {

    /**
     * The wire strings are what get persisted in the reached set; renaming one makes that step
     * count as unreached again.
     */
    enum class Step(val wire: String) {
        FIRST_PAPER_OPENED("first_paper_opened"),
        FIRST_ANNOTATION("first_annotation"),
        FIRST_INK("first_ink"),
        FIRST_SYNC("first_sync"),
        FIRST_EXPORT("first_export"),
        FIRST_SEARCH("first_search"),
        FIRST_THEME_SEND("first_theme_send"),
        FIRST_SPLIT("first_split"),
        SECOND_PAPER("second_paper"),
    }

    private const val PREFS = "analytics_milestones"
    private const val KEY_REACHED = "reached"
    // Key of the first paper opened, so SECOND_PAPER can tell a different one.
    private const val KEY_FIRST_PAPER = "first_paper"

    /** Supplies the install time; setting it drops the cached read. */
    @Volatile
    var installedAt: (() -> Long?)? = null
        set(value) {
            field = value
            // Clearing the cache makes the next read use the new supplier.
            installedAtRead = null
        }

    @Volatile
    private var installedAtRead: Long? = null

    @Volatile
    private var store: Store? = null

    interface Store {
        fun reached(): Set<String>
        fun markReached(step: String)
        fun firstPaper(): String?
        fun setFirstPaper(key: String)
    }

    /** Whether analytics may record right now. */
    @Volatile
    internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady }

    /** Test seams. */
    @Volatile
    internal var now: () -> Long = { System.currentTimeMillis() }
    internal fun useStore(replacement: Store?) { store = replacement }

    /** The install-age band right now. */
    fun installAge(): String = UsageMeter.Band.installAge(installAgeMillis())

    /**
     * A failing or null supplier is not cached, so later calls try again; only a real value
     * sticks.
     */
    fun installedAtMillis(): Long? = installedAtRead ?: runCatching {
        installedAt?.invoke()
    }.getOrNull()?.also { installedAtRead = it }

    /**
     * How long ago the app was installed. Null when the install time is unknown.
     */
    fun installAgeMillis(): Long? = installedAtMillis()?.let { now() - it }

    /**
     * Opens the on-device store once; later calls do nothing.
     */
    fun init(context: Context) {
        if (store != null) return
        store = PrefsStore(context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /**
     * Record [step] the first time it is reached. A repeat is a silent no-op,
     * so callers never need to guard against double reach.
     */
    fun reach(step: Step) {
        // Counted on every call, before the once-per-install guard.
        if (step == Step.FIRST_ANNOTATION) Analytics.annotationCounted()
        val s = store ?: return
        // Nothing is recorded while analytics is off.
        if (!gateOpen()) return
        synchronized(this) {
            // The check and the write share the lock, so two threads cannot both record the same
            // step.
            if (step.wire in s.reached()) return
            s.markReached(step.wire)
        }
        // Sent outside the lock, and only for the call that actually recorded the step.
        Analytics.milestoneReached(step, installAge())
    }

    /**
     * The reader has opened [paperKey]: reach FIRST_PAPER_OPENED, and SECOND_PAPER
     * when this is a different paper than the first one opened.
     *
     * The first paper is persisted on its own, separate from the step set, so it
     * outlives the process.
     */
    fun paperOpened(paperKey: String) {
        val s = store ?: return
        if (!gateOpen()) return
        // Read and set happen under one lock, so concurrent opens agree on a single first paper.
        val first = synchronized(this) {
            var existing = s.firstPaper()
            if (existing == null) {
                s.setFirstPaper(paperKey)
                existing = paperKey
            }
            existing
        }
        reach(Step.FIRST_PAPER_OPENED)
        // Reopening the first paper never counts as a second paper; any other key does, once.
        if (first != paperKey) reach(Step.SECOND_PAPER)
    }

    /**
     * Whether [step] has already been reached, as stored.
     */
    fun hasReached(step: Step): Boolean = runCatching {
        // Any store failure reads as not reached, and so does a store not yet opened.
        store?.reached()?.contains(step.wire) ?: false
    }.getOrDefault(false)

    private class PrefsStore(private val prefs: SharedPreferences) : Store {
        override fun reached(): Set<String> =
            prefs.getStringSet(KEY_REACHED, null) ?: emptySet()

        override fun markReached(step: String) {
            prefs.edit {
                // Copied into a new set before adding, since the set returned by getStringSet
                // should not be changed in place.
                putStringSet(KEY_REACHED, HashSet(reached()).apply { add(step) })
            }
        }

        override fun firstPaper(): String? = prefs.getString(KEY_FIRST_PAPER, null)

        override fun setFirstPaper(key: String) {
            prefs.edit { putString(KEY_FIRST_PAPER, key) }
        }
    }
}
