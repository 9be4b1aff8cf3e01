package com.bradania.zotero.reading.habit

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideLink
import java.text.BreakIterator
import java.util.Locale

/**
 * The habit layer's shared sentences: the next-step line, dates, and the reminder and widget copy.
 */
class ReadingHabitWords(
    private val strings: HabitStrings,
    val locale: Locale,
    val language: String = locale.language,
) {

    /** The fallback "next step" example line, or null when the guide is finished. */
    fun nextStep(paper: ReadingPaper): String? =
        ReadingPlanner.nextUnit(paper.progress)?.let { label(it, paper.progress, paper.habit.figureLabel) }

    /**
     * The example line for a unit, named by the step the user will actually see — not by the unit
     * that owns it. The five Pass-1 steps have five sentences; the figure unit has one line per
     * figure, named by its label.
     */
    fun label(unit: PlanUnit, progress: ReadingGuideProgress, figureLabel: String? = null): String = when (unit) {
        // Pass 1 is one unit but five visible steps, so the sentence follows the current step; any
        // other step falls back to the title sentence.
        PlanUnit.Pass1 -> when (progress.step) {
            ReadingGuide.Step.TITLE -> strings.text(HabitText.NEXT_TITLE)
            ReadingGuide.Step.ABSTRACT -> strings.text(HabitText.NEXT_ABSTRACT)
            ReadingGuide.Step.FIGURES -> strings.text(HabitText.NEXT_FIGURES)
            ReadingGuide.Step.CONCLUSION -> strings.text(HabitText.NEXT_CONCLUSION)
            ReadingGuide.Step.SUMMARY -> strings.text(HabitText.NEXT_SUMMARY)
            else -> strings.text(HabitText.NEXT_TITLE)
        }
        PlanUnit.Figures -> {
            val label = figureLabel?.trim().orEmpty()
            // A figure label is used only while the user is on the figure-links step and the label
            // is not blank after trimming; otherwise the generic figure-links line is shown.
            if (progress.step == ReadingGuide.Step.FIGURE_LINKS && label.isNotEmpty()) {
                strings.text(HabitText.NEXT_FIGURE, label)
            } else {
                strings.text(HabitText.NEXT_FIGURE_LINKS)
            }
        }
        is PlanUnit.Find -> strings.text(HabitText.NEXT_FIND, strings.text(HabitText.field(unit.field)))
        PlanUnit.Pass3 -> strings.text(HabitText.NEXT_METHODS)
    }

    /** A calendar date in the user's locale — no time of day. */
    fun shortDate(day: LocalDay): String = ReadingHabitDates.shortDate(day, locale)

    /** The plan line for the deadline, or null while the guide is finished. */
    fun planLine(standing: ReadingPlanner.Standing?, deadline: LocalDay?): String? {
        // Either value missing means no plan line at all, the same as a finished guide.
        if (standing == null || deadline == null) return null
        val date = shortDate(deadline)
        return when (standing) {
            is ReadingPlanner.Standing.Left ->
                strings.text(HabitText.PLAN_LINE, date, standing.count.toString())
            ReadingPlanner.Standing.DoneToday -> strings.text(HabitText.PLAN_LINE_DONE, date)
            ReadingPlanner.Standing.Past -> strings.text(HabitText.PLAN_LINE_PAST, date)
            // Finished has no plan line even when a deadline is set.
            ReadingPlanner.Standing.Finished -> null
        }
    }

    /** The week's paper and sitting counts, or null for an empty week. */
    fun weekLine(counts: ReadingWeek.Counts): String? =
        if (counts.isEmpty) null
        else strings.text(HabitText.WEEK, counts.papers.toString(), counts.sittings.toString())

    /**
     * The title as the learner gave it, shortened to whole characters. A blank title is shown as
     * "Untitled".
     */
    fun shortTitle(title: String?): String {
        // A null or whitespace-only title is replaced by the "Untitled" text, and that text is
        // shortened like any other title.
        val trimmed = title?.trim().orEmpty()
        return shortened(trimmed.ifEmpty { strings.text(HabitText.UNTITLED) })
    }

    /** The two lines a notification needs, or null when there is nothing to say. */
    fun words(
        notice: ReadingReminderPlan.Notice,
        papers: Map<String, ReadingPaper>,
        edition: BradaniaEdition = BradaniaEdition.current,
    ): NoticeWords? {
        // An empty notice yields null, so no notification is built for a day with nothing due.
        val first = notice.items.firstOrNull() ?: return null
        // Several items collapse into one notice: the title carries the count, the body lists the
        // shortened titles, and the link opens the first item only.
        if (notice.items.size > 1) {
            val titles = notice.items.map { shortTitle(it.title) }
            return NoticeWords(
                title = strings.text(HabitText.NOTIFY_SEVERAL_TITLE, notice.items.size.toString()),
                body = titles.joinToString(separator(language)),
                link = link(first, edition),
            )
        }
        return when (first) {
            is ReadingReminderPlan.Item.Plan -> {
                val paper = papers[first.key]
                // The deadline reads as "today" only when it falls on the notice's own day; any
                // other day is spelled out as a date.
                val deadline = if (first.deadline == notice.day) {
                    strings.text(HabitText.NOTIFY_DEADLINE_TODAY)
                } else {
                    strings.text(HabitText.NOTIFY_DEADLINE, shortDate(first.deadline))
                }
                // Without a stored paper the label falls back to a fresh progress, so the line
                // still names a step instead of leaving the body empty.
                val next = paper?.let {
                    strings.text(
                        HabitText.NOTIFY_NEXT,
                        label(first.unit, it.progress, it.habit.figureLabel),
                    )
                } ?: strings.text(
                    HabitText.NOTIFY_NEXT,
                    label(first.unit, GuideProgress(), null),
                )
                NoticeWords(
                    title = shortTitle(first.title),
                    body = "$next${sentenceGap(language)}$deadline",
                    link = link(first, edition),
                )
            }
            is ReadingReminderPlan.Item.Recall -> NoticeWords(
                title = strings.text(HabitText.NOTIFY_RECALL_TITLE),
                body = strings.text(
                    if (first.after >= 7) HabitText.NOTIFY_RECALL_BODY_7 else HabitText.NOTIFY_RECALL_BODY_3,
                    shortTitle(first.title),
                ),
                link = link(first, edition),
            )
        }
    }

    /**
     * The widget's deadline line: days left / due today / past the deadline / no line while
     * reading is finished.
     */
    fun deadlineLine(daysLeft: Int?): String? = when {
        daysLeft == null -> null // finished: no line
        // A negative count means the deadline has passed; zero is due today, so only positive
        // counts reach the days-left wording.
        daysLeft < 0 -> strings.text(HabitText.WIDGET_PAST)
        daysLeft == 0 -> strings.text(HabitText.WIDGET_DUE_TODAY)
        else -> strings.text(HabitText.WIDGET_DAYS_LEFT, daysLeft)
    }

    data class NoticeWords(val title: String, val body: String, val link: String?)

    companion object {
        /** The longest title, in whole characters, shown before it is shortened. */
        const val TITLE_CHARS = 40

        /** The separator a bundled reminder joins its titles with; Chinese and Japanese use "、". */
        fun separator(language: String): String = when (language.lowercase(Locale.ROOT).split("-", "_").firstOrNull().orEmpty()) {
            "zh", "ja" -> "、"
            else -> ", "
        }

        /**
         * The gap between the next-step and deadline sentences: a space, except in the languages
         * that join titles with "、".
         */
        fun sentenceGap(language: String): String = if (separator(language) == "、") "" else " "

        /** A title cut to whole characters — never a UTF-16 slice — with an ellipsis when cut. */
        fun shortened(title: String): String {
            // Grapheme clusters, not chars or code points: an emoji with a skin tone or a letter
            // with a combining accent counts as one character, so the cut never splits it.
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(title)
            var end = 0
            // Advance at most TITLE_CHARS boundaries; a title that ends sooner is returned whole,
            // so a 12-character title comes back unchanged.
            repeat(TITLE_CHARS) {
                val next = iterator.next()
                if (next == BreakIterator.DONE) return title
                end = next
            }
            // A title of exactly TITLE_CHARS characters has no further boundary and is kept whole,
            // with no ellipsis; only a 41st character forces the cut.
            if (iterator.next() == BreakIterator.DONE) return title
            // Trailing spaces and tabs are dropped before the ellipsis so a cut at a word gap
            // reads "Deep learning…" rather than "Deep learning …".
            return title.substring(0, end).trimEnd { it.category == CharCategory.SPACE_SEPARATOR || it == '\t' } + "…"
        }

        /** The URL a notice opens. */
        fun link(
            item: ReadingReminderPlan.Item,
            edition: BradaniaEdition = BradaniaEdition.current,
        ): String? = when (item) {
            is ReadingReminderPlan.Item.Plan -> ReadingGuideLink.url(
                item.key,
                ReadingGuideLink.Open.STEP,
                ReadingGuideLink.Via.PLAN,
                edition,
            )
            is ReadingReminderPlan.Item.Recall -> ReadingGuideLink.url(
                item.key,
                ReadingGuideLink.Open.RECALL,
                ReadingGuideLink.Via.RECALL,
                edition,
            )
        }
    }
}
