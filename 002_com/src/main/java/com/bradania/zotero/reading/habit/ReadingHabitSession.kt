package com.bradania.zotero.reading.habit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuideLink
import java.time.ZoneId

/**
 * Reading-habit state for the paper currently open: its habit record, the habit
 * sheet's phase and the open recall question. The surfaces render [phase] and call
 * back in ([askPlan], [choosePlan] …).
 */
class ReadingHabitSession(
    private val store: ReadingHabitStore,
    private val progress: (String) -> ReadingGuideProgress = { store.progress(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    val plans: Boolean = BradaniaEdition.current.remindsByReadingPlan,
    private val permission: suspend () -> Boolean = { true },
    val reminders: Boolean = true,
) {
    var paperKey: String? = null
        private set

    var isSample: Boolean = false
        private set

    /** Where the habit sheet is in its flow. */
    sealed interface Phase {
        data object None : Phase
        /** The sheet's deadline choices. */
        data object PlanDeadline : Phase
        data object PlanDate : Phase
        /** A deadline is chosen; the reminder time is being picked. */
        data class PlanTime(val deadline: LocalDay) : Phase
        data class PlanMade(val notificationsOff: Boolean) : Phase
        /** A recall question is open. */
        data object Recall : Phase
        /** The answer to the recall question is shown back. */
        data object RecallReview : Phase
    }

    private var phaseState by mutableStateOf<Phase>(Phase.None)

    var phase: Phase
        get() = phaseState
        private set(value) {
            // Setting the same phase is ignored, so onPhaseChanged fires only on a real change;
            // data objects and data classes compare by value here.
            if (phaseState == value) return
            phaseState = value
            onPhaseChanged?.invoke()
        }

    /** Called after [phase] changes to a different value. */
    var onPhaseChanged: (() -> Unit)? = null

    /** The deadline day being picked in the calendar. */
    var planDate by mutableStateOf(LocalDay(1970, 1, 1))

    /** The reminder time being picked. */
    var planTime by mutableStateOf(DefaultReminderTime)

    /** The habit record of [paperKey]; the sheet renders from it. */
    var habit by mutableStateOf(ReadingHabitRecord())
        private set

    /**
     * The recall question being shown. It is set when shown or answered and is not
     * read back from [habit] live.
     */
    var currentRecall by mutableStateOf<RecallEntry?>(null)
        private set

    /** Index of [currentRecall] inside the habit's recall list, so an answer lands on the right entry. */
    private var recallIndex: Int? = null

    var recallDraft by mutableStateOf("")

    /** The last deadline choice made, reported with the plan signal. */
    private var lastChoice = ReadingDeadlineChoice.NONE

    /** Today in [zone]. */
    val today: LocalDay get() = LocalDay.of(now(), zone)

    fun isActive(): Boolean = phase != Phase.None

    /** Attach to [paperKey] and bring its record in. An unknown key reads as nothing recorded yet. */
    fun open(paperKey: String, isSample: Boolean, title: String? = null) {
        this.paperKey = paperKey
        this.isSample = isSample
        this.title = title
        // A new paper starts from a clean sheet: phase, recall question, draft and picked day and
        // time are all reset, so nothing carries over from the previous paper.
        habit = store.record(paperKey) ?: ReadingHabitRecord()
        phase = Phase.None
        currentRecall = null
        recallIndex = null
        recallDraft = ""
        // Uses the now clock and zone, so the picked day starts at today as the session sees it.
        planDate = today
        planTime = DefaultReminderTime
    }

    /** Re-reads the record of the current paper. */
    fun reload() {
        val key = paperKey ?: return
        habit = store.record(key) ?: ReadingHabitRecord()
    }

    /** Whether plans are offered: planning is on and the paper is not a sample. */
    val offersPlan: Boolean
        get() = plans && !isSample

    /**
     * Keeps the title and asks the plan question once per paper, unless shown via
     * [ShowVia.FIND], stamping the ask. Returns whether the sheet was opened.
     */
    fun show(via: ShowVia): Boolean {
        val key = paperKey ?: return false
        // Checks plans, not offersPlan, so the title is kept for sample papers too.
        if (!plans) return false
        keepTitle(key)
        // FIND still keeps the title but never opens the sheet.
        val offer = offersPlan && via != ShowVia.FIND
        // The ask is stamped before the sheet opens, so the automatic offer comes at most once per
        // paper even when the sheet is dismissed unanswered.
        if (offer && habit.planAskedAt == null) {
            habit = store.update(key) { it.copy(planAskedAt = now()) }
            phase = Phase.PlanDeadline
            return true
        }
        return false
    }

    /**
     * Asks the plan question on request, prefilled from an existing plan. The ask is
     * stamped when none was recorded yet.
     */
    fun askPlan() {
        if (!offersPlan) return
        val key = paperKey ?: return
        // A request made before any automatic offer stamps the ask, so show will not offer again
        // afterwards.
        if (habit.planAskedAt == null) habit = store.update(key) { it.copy(planAskedAt = now()) }
        val existing = habit.plan?.deadline
        // A past deadline is lifted to today, because the calendar only offers today or later.
        planDate = if (existing != null) maxOf(existing, today) else today
        planTime = habit.plan?.remindAt ?: DefaultReminderTime
        phase = Phase.PlanDeadline
    }

    /**
     * Applies a deadline choice: NONE closes the sheet, DATE opens the calendar and
     * the others go on to the reminder time.
     */
    fun choosePlan(choice: ReadingDeadlineChoice) {
        lastChoice = choice
        when (choice) {
            ReadingDeadlineChoice.NONE -> {
                phase = Phase.None
                // Reports a day count of 0 and no reminder, since no plan is written.
                ReadingHabitSignals.planSet(choice, 0, false)
            }
            ReadingDeadlineChoice.DATE -> {
                // The calendar only picks today or later.
                planDate = maxOf(planDate, today)
                phase = Phase.PlanDate
            }
            ReadingDeadlineChoice.TOMORROW,
            ReadingDeadlineChoice.THIS_WEEK,
            -> toTime(ReadingPlanner.deadline(choice, today)!!)
        }
    }

    /** The calendar's day becomes the deadline. */
    fun confirmPlanDate() {
        // The calendar path reports DATE even if choosePlan was not called just before.
        lastChoice = ReadingDeadlineChoice.DATE
        toTime(maxOf(planDate, today))
    }

    /**
     * Goes on to the reminder time when [reminders] are available; otherwise saves the
     * plan for [deadline] without a reminder.
     */
    private fun toTime(deadline: LocalDay) {
        if (reminders) phase = Phase.PlanTime(deadline) else {
            // Without reminders the plan is saved straight away and the sheet reports
            // notifications on.
            plan(deadline, null)
            phase = Phase.PlanMade(notificationsOff = false)
        }
    }

    /**
     * Saves the plan for [deadline]; with [remind], reminding at [planTime] and asking
     * for [permission]. A refused permission shows as notifications off.
     */
    suspend fun makePlan(
        deadline: LocalDay,
        remind: Boolean,
        permission: suspend () -> Boolean = this.permission,
    ) {
        if (paperKey == null) return
        plan(deadline, if (remind) planTime else null)
        // Permission is asked only after the plan is written, so a refusal still leaves the plan
        // saved; without a reminder off stays null and the sheet shows notifications on.
        val off = if (remind) !permission() else null
        phase = Phase.PlanMade(notificationsOff = off == true)
    }

    /**
     * Writes the plan for [deadline], reminding at [remindAt] when set, and reports it.
     * The reported day count includes today.
     */
    private fun plan(deadline: LocalDay, remindAt: Int?) {
        val key = paperKey ?: return
        val day = today
        val plan = ReadingPlanner.make(progress(key), deadline, remindAt, day, now())
        habit = store.update(key) {
            // A null title keeps the stored one rather than erasing it.
            it.copy(title = title ?: it.title, plan = plan)
        }
        // The count includes both ends: a deadline of tomorrow reports 2, a deadline of today
        // reports 1.
        ReadingHabitSignals.planSet(lastChoice, day.daysUntil(plan.deadline) + 1, remindAt != null)
    }

    /** Closes the sheet after the plan is saved. */
    fun continueAfterPlan() {
        phase = Phase.None
    }

    /** How the plan stands against the paper's reading progress today. */
    val planStanding: ReadingPlanner.Standing?
        get() {
            val key = paperKey ?: return null
            val plan = habit.plan ?: return null
            return ReadingPlanner.standing(plan, progress(key), today)
        }

    /** The sheet's plan status line, in whatever words this edition carries. */
    fun planLine(words: ReadingHabitWords): String? =
        words.planLine(planStanding, habit.plan?.deadline)

    /**
     * Reading this paper just happened (no-op without plans, or before open): notes
     * today's activity and keeps the title.
     */
    fun noteActivity() {
        val key = paperKey ?: return
        if (!plans) return
        habit = store.update(key) { it.notingActivity(today).copy(title = title ?: it.title) }
    }

    /** Keeps the trimmed [label] as the paper's figure label when it changed. */
    fun noteFigure(label: String?) {
        val key = paperKey ?: return
        if (!plans) return
        // Blank or null labels are ignored, so a stored label is never cleared.
        val mark = label?.trim().orEmpty()
        // Compared with the trimmed mark so the store is written only on a real change.
        if (mark.isEmpty() || habit.figureLabel == mark) return
        habit = store.update(key) { it.copy(figureLabel = mark) }
    }

    /** The paper was read at [readAt]; schedules its recall. */
    fun paperRead(readAt: Long) {
        val key = paperKey ?: return
        if (!offersPlan) return
        habit = store.update(key) { it.schedulingRecall(readAt, zone) }
    }

    /**
     * Opens the recall question that is due for this paper, if any. The first showing
     * is stamped and reported with [via].
     */
    fun showRecallIfDue(via: ReadingHabitSignals.RecallVia): Boolean {
        val key = paperKey ?: return false
        if (!plans) return false
        val index = ReadingRecall.openIndex(habit.recall, today) ?: return false
        val entry = habit.recall[index]
        if (entry.shownAt == null) {
            // Only an entry that is still unshown in the stored record gets stamped.
            val at = now()
            habit = store.update(key) { record ->
                if (index !in record.recall.indices || record.recall[index].shownAt != null) {
                    record
                } else {
                    val recall = record.recall.toMutableList()
                    recall[index] = recall[index].copy(shownAt = at)
                    record.copy(recall = recall)
                }
            }
            // The signal is sent only on the first showing, judged from the in-memory entry, so
            // reopening an already-shown question reports nothing.
            ReadingHabitSignals.recallShown(entry.after, via)
        }
        recallIndex = index
        // Read from the record returned by the store, so the shown entry carries the shownAt stamp
        // just written.
        currentRecall = habit.recall[index]
        recallDraft = ""
        phase = Phase.Recall
        return true
    }

    /**
     * Keeps [text] as the answer to the recall question shown, and notes today's
     * activity.
     */
    fun answerRecall(text: String?) {
        val key = paperKey ?: return
        // Only answers a question opened by showRecallIfDue; after endRecall or open the index is
        // null and this does nothing.
        val index = recallIndex ?: return
        val at = now()
        habit = store.update(key) {
            it.copy(recall = ReadingRecall.answer(text, index, it.recall, at))
                .notingActivity(today)
        }
        // If the stored list no longer has this index, the question stays in Recall and nothing is
        // reported.
        val entry = habit.recall.getOrNull(index) ?: return
        currentRecall = entry
        // Reports whether an answer was kept; the answer stays null when ReadingRecall.answer
        // stores none for this text.
        ReadingHabitSignals.recallAnswered(entry.after, entry.answer != null)
        phase = Phase.RecallReview
    }

    /** Puts the question away. */
    fun endRecall() {
        phase = Phase.None
        currentRecall = null
        recallIndex = null
    }

    enum class Followed {
        /** The link is not this paper's — nothing touched. */
        NONE,
        /** The link was taken and the sheet closed. */
        STEP,
        /** The recall question opened on the paper. */
        RECALL,
    }

    /**
     * A Guide link's tap for this paper: a recall link opens the due recall question;
     * otherwise the sheet is closed. Links to other papers are left alone.
     */
    fun follow(target: ReadingGuideLink.Target): Followed {
        // Compared before anything else, so a link for another paper, or any link before open,
        // leaves the phase untouched.
        if (target.paperKey != paperKey) return Followed.NONE
        if (target.open == ReadingGuideLink.Open.RECALL) {
            // Any source other than LIBRARY is reported as a reminder.
            val via = if (target.via == ReadingGuideLink.Via.LIBRARY) {
                ReadingHabitSignals.RecallVia.LIBRARY
            } else {
                ReadingHabitSignals.RecallVia.REMINDER
            }
            // When no recall is due the tap falls through and closes the sheet as a plain step.
            if (showRecallIfDue(via)) return Followed.RECALL
        }
        phase = Phase.None
        return Followed.STEP
    }

    /** Stores the trimmed title in the record when it differs from the stored one. */
    private fun keepTitle(key: String) {
        val name = title?.trim()
        // Blank titles never overwrite the stored one.
        if (name.isNullOrEmpty() || habit.title == name) return
        habit = store.update(key) { it.copy(title = name) }
    }

    /** The title passed to [open]. */
    private var title: String? = null

    /** What led to [show]. */
    enum class ShowVia { OFFER, MENU, FIND }
}

/**
 * Used both at open and as the fallback when a plan has no remindAt.
 */
private const val DefaultReminderTime = 1200
