/*
 * Tracks a three-step onboarding checklist (three distinct papers opened, the PDFs step, the
 * reading step) and decides whether it is shown. The evidence lives in a SharedPreferences store
 * that init binds, and it is mirrored into holders made by singletonStateOf, which the public
 * properties read. Each note method returns early until a store is bound and drops calls that
 * change nothing. Otherwise it writes the new value with apply and passes the new Progress to
 * advance, which emits analytics the first time a step is done. Rule holds the pure decisions, so
 * showing, display and paper counting depend only on their arguments.
 */
package com.bradania.mendeley.onboarding

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Milestones
import com.bradania.zotero.ui.singletonStateOf
import org.json.JSONArray

object FirstStepsChecklist {
    /**
     * The wire string identifies a step in the stored set of shown steps. Entry order is also the
     * order in which steps become current and are numbered.
     */
    enum class Step(val wire: String) {
        PAPERS("papers"), PDFS("pdfs"), READING("reading")
    }

    /**
     * Derived progress from the three evidence flags.
     * `current` is the first unfinished step (null when all done).
     */
    data class Progress(
        val papers: List<String> = emptyList(),
        val pdfsDone: Boolean = false,
        val readingDone: Boolean = false,
    ) {
        /**
         * Only the papers step is counted: it is done once the list holds PAPERS_GOAL ids, while
         * the other two steps are plain flags.
         */
        fun isDone(step: Step): Boolean = when (step) {
            Step.PAPERS -> papers.size >= PAPERS_GOAL
            Step.PDFS -> pdfsDone
            Step.READING -> readingDone
        }

        /**
         * Counts done steps in any order. For example, reading done with only two papers opened
         * gives 1.
         */
        val doneCount: Int get() = Step.entries.count { isDone(it) }
        /**
         * Steps are checked in declaration order, so a later step done early does not become
         * current while an earlier one is open.
         */
        val current: Step? get() = Step.entries.firstOrNull { !isDone(it) }
        val allDone: Boolean get() = current == null
    }

    /** What the screen should show; on-disk evidence reduced to a display model. */
    sealed class Display {
        /** [count] is the 1-based number of the current step. */
        data class Current(val step: Step, val count: Int) : Display()
        data object Done : Display()
    }

    /**
     * Pure decisions with no access to the store or the state holders, so every input is passed in
     * as an argument.
     */
    object Rule {
        fun shows(
            onboardingDone: Boolean,
            termsAccepted: Boolean,
            signedIn: Boolean,
            dismissed: Boolean,
            completedShown: Boolean,
            installedAt: Long?,
            now: Long,
        ): Boolean {
            // Each gate alone hides the checklist. It needs finished onboarding, accepted terms
            // and a signed-in user, with no dismissal and no completion screen already counted as
            // seen.
            if (!onboardingDone || !termsAccepted || !signedIn || dismissed || completedShown) return false
            // Without a known install time the age window cannot be checked, so the checklist
            // stays hidden.
            if (installedAt == null) return false
            val age = now - installedAt
            // Window is inclusive on both ends: 14 days is 14 * 86,400,000 = 1,209,600,000 ms. A
            // negative age, from a clock set back before install, hides the checklist.
            return age in 0L..SHOW_WITHIN_DAYS * 24L * 60 * 60 * 1000
        }

        /**
         * Example: with papers done and PDFs open this gives Current(PDFS, 2). With all three
         * steps done it gives Done.
         */
        fun display(progress: Progress): Display {
            val current = progress.current
            return if (current != null) Display.Current(current, progressCount(progress)) else Display.Done
        }

        /**
         * Capped at the step count so a finished checklist still reads 3/3, never 4/3. Example:
         * one step done gives 2.
         */
        fun progressCount(progress: Progress): Int = (progress.doneCount + 1).coerceAtMost(Step.entries.size)

        /**
         * Duplicates are ignored and the list stops growing at the goal, so it holds at most 3
         * distinct ids in opening order.
         */
        fun papersAfter(papers: List<String>, documentId: String): List<String> =
            if (documentId in papers || papers.size >= PAPERS_GOAL) papers else papers + documentId
    }

    /**
     * Serves both as the papers step's completion threshold and as the cap in papersAfter, so
     * lists built there never hold more than this many ids.
     */
    const val PAPERS_GOAL = 3
    const val SHOW_WITHIN_DAYS = 14

    /**
     * Preference file name; every key below is stored in this file.
     */
    const val PREFS = "first-steps"
    const val KEY_PAPERS = "bradania.firstSteps.papers"
    const val KEY_PDFS_DONE = "bradania.firstSteps.pdfsDone"
    const val KEY_READING_DONE = "bradania.firstSteps.readingDone"
    const val KEY_DISMISSED = "bradania.firstSteps.dismissed"
    /**
     * Holds the wire strings of steps whose shown event has already been sent.
     */
    const val KEY_SHOWN_STEPS = "bradania.firstSteps.shownSteps"
    const val KEY_COMPLETED_SHOWN = "bradania.firstSteps.completedShown"

    /**
     * Stays null until init or useStore binds a store. While it is null, shows returns false and
     * the note and dismiss methods return early. It is volatile so a store bound on one thread is
     * seen by readers on another.
     */
    @Volatile
    private var store: SharedPreferences? = null

    /**
     * Backing holders for the public properties below. Their setters are private, so only this
     * object's methods change them.
     */
    private val progressState = singletonStateOf(Progress())
    private val dismissedState = singletonStateOf(false)

    var progress: Progress
        get() = progressState.value
        private set(value) {
            progressState.value = value
        }
    var dismissed: Boolean
        get() = dismissedState.value
        private set(value) {
            dismissedState.value = value
        }

    private val completedShownState = singletonStateOf(false)

    // Persisted: set once the completion screen has appeared.
    var completedShown: Boolean
        get() = completedShownState.value
        private set(value) {
            completedShownState.value = value
        }

    // In-memory only, never persisted.
    private val completedLookUpState = singletonStateOf(false)
    /**
     * True from the moment the completion screen appears until dismiss or a store rebind. While it
     * is true, shows ignores completedShown, so the screen that just appeared is not hidden by its
     * own flag.
     */
    var completedLookUp: Boolean
        get() = completedLookUpState.value
        private set(value) {
            completedLookUpState.value = value
        }

    /** Binds the preference store; call before any read or write. */
    fun init(context: Context) {
        // Uses the application context so the singleton does not keep an Activity alive.
        useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /** Binds [prefs] as the store and reloads all state from it (defaults when null). */
    internal fun useStore(prefs: SharedPreferences?) {
        store = prefs
        // Reset before reloading so a look-up from a previous store never keeps the completion
        // screen visible under a new one.
        completedLookUp = false
        // A null store gives a fresh Progress and false flags, the same result as an empty store.
        progress = prefs?.let { read(it) } ?: Progress()
        dismissed = prefs?.getBoolean(KEY_DISMISSED, false) ?: false
        completedShown = prefs?.getBoolean(KEY_COMPLETED_SHOWN, false) ?: false
    }

    /**
     * Missing keys read as an empty paper list and false flags, so a fresh store starts with no
     * step done.
     */
    internal fun read(prefs: SharedPreferences): Progress = Progress(
        papers = decode(prefs.getString(KEY_PAPERS, null)),
        pdfsDone = prefs.getBoolean(KEY_PDFS_DONE, false),
        readingDone = prefs.getBoolean(KEY_READING_DONE, false),
    )

    /** Whether the checklist should show; always false until a store is bound. */
    fun shows(
        onboardingDone: Boolean,
        termsAccepted: Boolean,
        signedIn: Boolean,
        installedAt: Long?,
        now: Long = System.currentTimeMillis(),
    ): Boolean = store != null && Rule.shows(
        onboardingDone, termsAccepted, signedIn, dismissed,
        completedShown && !completedLookUp, installedAt, now,
    )

    /**
     * Install time comes from Milestones and now takes its default, so this evaluates shows at the
     * current moment.
     */
    fun showsNow(onboardingDone: Boolean, termsAccepted: Boolean, signedIn: Boolean): Boolean = shows(onboardingDone, termsAccepted, signedIn, Milestones.installedAtMillis())

    /** Records the display the checklist screen just rendered. */
    fun noteDisplayed(display: Display) {
        // Current records the step's first shown event; Done marks the completion screen as seen.
        when (display) {
            is Display.Current -> noteShown(display.step)
            Display.Done -> noteCompletedShown()
        }
    }

    /**
     * Which paper the reading step points to: the most recently opened paper,
     * or null if none have been opened yet.
     */
    fun readingTarget(): String? = progress.papers.lastOrNull()

    /** A paper was opened. Builds the papers step's distinct set. */
    fun notePaperOpened(documentId: String) {
        // Every note and dismiss call is a no-op until a store is bound, so nothing is recorded or
        // emitted before init.
        val prefs = store ?: return
        // Returns the same list when the id is already counted or the goal is met, and the
        // equality check below relies on that.
        val papers = Rule.papersAfter(progress.papers, documentId)
        // An unchanged list means nothing new to record, which skips both the write and the
        // analytics event.
        if (papers == progress.papers) {
            return // already counted or goal met
        }
        // Persisted before memory is updated; apply writes asynchronously, so the in-memory
        // progress is the source of truth within the process.
        prefs.edit().putString(KEY_PAPERS, encode(papers)).apply()
        // Example: with two ids stored, a third distinct id completes PAPERS, and advance emits
        // its done event.
        advance(progress.copy(papers = papers), Step.PAPERS)
    }

    /** Marks the PDFs step done. */
    fun notePdfsDone() {
        val prefs = store ?: return
        // The step is already done, so there is no second write and no second analytics event.
        if (progress.pdfsDone) {
            return
        }
        prefs.edit().putBoolean(KEY_PDFS_DONE, true).apply()
        advance(progress.copy(pdfsDone = true), Step.PDFS)
    }

    /** Marks the reading step done. */
    fun noteReadingDone() {
        val prefs = store ?: return
        // Same guard as for the PDFs step: repeated calls write nothing and emit nothing.
        if (progress.readingDone) {
            return
        }
        prefs.edit().putBoolean(KEY_READING_DONE, true).apply()
        advance(progress.copy(readingDone = true), Step.READING)
    }

    /** Emits 'done' on the false->true edge of [step], and 'completed' when the
     *  whole checklist finishes. */
    private fun advance(next: Progress, step: Step) {
        // Read the old flag before replacing progress; reading it after would always see the new
        // value and never emit 'done'.
        val wasDone = progress.isDone(step)
        progress = next
        if (!wasDone && next.isDone(step)) {
            Analytics.onboardingChecklist(Analytics.ChecklistEvent.DONE, step)
            // COMPLETED follows DONE only on the call that closes the last open step, e.g. reading
            // marked done after papers and PDFs.
            if (next.allDone) {
                Analytics.onboardingChecklist(Analytics.ChecklistEvent.COMPLETED)
            }
        }
    }

    /** Emits 'shown' once per step, tracked in the stored set of shown steps. */
    fun noteShown(step: Step) {
        val prefs = store ?: return
        // A missing set is read as empty, so the first display of any step sends its event.
        val shown = prefs.getStringSet(KEY_SHOWN_STEPS, null) ?: emptySet()
        if (step.wire in shown) {
            return
        }
        // The stored set is copied before adding, since the set returned by getStringSet must not
        // be modified in place.
        prefs.edit().putStringSet(KEY_SHOWN_STEPS, HashSet(shown) + step.wire).apply()
        Analytics.onboardingChecklist(Analytics.ChecklistEvent.SHOWN, step)
    }

    /** The completion screen appeared. Durable opt-out + the in-memory look-up flag. */
    fun noteCompletedShown() {
        val prefs = store ?: return
        // Set even on repeat visits so the completion screen keeps showing for the rest of this
        // process.
        completedLookUp = true
        // After the first appearance only the in-memory flag changes, so the stored flag is
        // written once.
        if (completedShown) {
            return
        }
        // Once this flag is stored, a later useStore reload keeps the checklist hidden, because
        // the look-up flag starts false there.
        completedShown = true
        prefs.edit().putBoolean(KEY_COMPLETED_SHOWN, true).apply()
    }

    /** A step card was tapped. Not deduplicated. */
    fun noteTapped(step: Step) {
        // Fires on every tap, with no stored state and no store check.
        Analytics.onboardingChecklist(Analytics.ChecklistEvent.TAPPED, step)
    }

    /** Contextual hide — one tap silences it. */
    fun dismiss(step: Step?) {
        val prefs = store ?: return
        // Set in memory before the write, so shows turns false at once.
        dismissed = true
        // Cleared so a dismissed completion screen is not kept visible by the look-up flag; the
        // dismissed flag alone already hides it.
        completedLookUp = false
        prefs.edit().putBoolean(KEY_DISMISSED, true).apply()
        // The step is passed through as given and may be null.
        Analytics.onboardingChecklist(Analytics.ChecklistEvent.DISMISSED, step)
    }

    // --- JSON codec ---

    internal fun encode(ids: List<String>): String = JSONArray(ids).toString()

    internal fun decode(raw: String?): List<String> {
        // Null and empty strings both mean no papers were stored.
        if (raw.isNullOrEmpty()) {
            return emptyList()
        }
        // Malformed or non-string JSON yields an empty list rather than an exception, which resets
        // the papers step to zero.
        return runCatching {
            // Text that is not a JSON array makes this constructor throw, and runCatching turns
            // that into the empty list.
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }
        }.getOrDefault(emptyList())
    }

    /** The "n/total" caption for the current step. */
    fun countLabel(display: Display.Current): String = "${display.count}/${Step.entries.size}"

    /** The papers step's live "x / 3" caption. */
    fun papersLabel(progress: Progress): String = "${progress.papers.size} / $PAPERS_GOAL"
}
