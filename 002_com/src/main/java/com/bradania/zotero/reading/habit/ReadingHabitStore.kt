/*
 * Reads and writes each paper's reading habit through ReadingGuideStore, so habit and guide
 * progress share one stored entry. Reads take the guide state and derive the habit or progress
 * from it. update applies a pure change and hands back a new state only when the result differs. A
 * process-wide instance is built on demand over ReadingGuideStore.shared.
 */
package com.bradania.zotero.reading.habit

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideStore
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The habit side of each paper's reading guide record: the habit is kept inside
 * the guide's own entry in [ReadingGuideStore], so both stay one record.
 * Listeners hear the key of every paper whose record was written.
 */
class ReadingHabitStore(private val guides: ReadingGuideStore) {

    /**
     * A copy-on-write list, so listeners can be added or removed while a notice is being relayed.
     */
    val listeners: MutableList<(String) -> Unit> = CopyOnWriteArrayList()

    init {
        // Each listener runs inside runCatching, so one that throws neither stops the rest nor
        // reaches the guide store.
        guides.addListener { key -> listeners.forEach { runCatching { it(key) } } }
    }

    /** The paper's habit, `null` when nothing is stored for it. */
    fun record(paperKey: String): ReadingHabitRecord? = guides.state(paperKey)?.habit()

    /** The paper's guide progress; an empty guide when nothing is stored. */
    fun progress(paperKey: String): ReadingGuideProgress =
        (guides.state(paperKey) ?: ReadingGuide.State()).progress()

    /** Applies [change] to the paper's habit and writes it back into its guide record. */
    fun update(paperKey: String, change: (ReadingHabitRecord) -> ReadingHabitRecord): ReadingHabitRecord =
        guides.update(paperKey) { state ->
            val before = state.habit()
            val after = change(before)
            // An equal record hands null to the guide store instead of a rebuilt state.
            if (after == before) null else state.withHabit(after)
        }.habit()

    /** Every stored paper with its guide progress and habit. */
    fun papers(): List<ReadingPaper> =
        guides.all().map { (key, state) -> ReadingPaper(key, state.progress(), state.habit()) }

    /** Stamps the recall at [index] as shown at [at], keeping a time already stamped. */
    fun markRecallShown(paperKey: String, index: Int, at: Long) {
        update(paperKey) { record ->
            val entry = record.recall.getOrNull(index) ?: return@update record
            if (entry.shownAt != null) return@update record
            // The recall list is copied before the stamp is set, so the record passed in is never
            // changed; an out-of-range index or an existing stamp returns it untouched.
            record.copy(recall = record.recall.toMutableList().also { it[index] = entry.copy(shownAt = at) })
        }
    }

    companion object {
        private const val PREFS = "reading_habit"

        /** The habit preferences (day markers), set by [init]. */
        var preferences: SharedPreferences? = null
            private set

        private var wired: ReadingHabitStore? = null

        /** The store over the live guide store, `null` while no guide store is wired. */
        val live: ReadingHabitStore?
            get() {
                val guides = ReadingGuideStore.shared ?: return null
                return synchronized(this) {
                    // Compared by identity: when shared points at a new guide store a fresh
                    // instance is made, and listeners added to the old instance stay on the old
                    // one.
                    wired?.takeIf { it.guides === guides } ?: ReadingHabitStore(guides).also { wired = it }
                }
            }

        fun init(context: Context) {
            preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }
}
