package com.bradania.zotero.reading.habit

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuideLink

/**
 * Pick and phrase the one next-step row:
 *
 *   - the most recently updated paper; ties choose the lexicographically lower key only because
 *     the order must be total.
 *   - it needs started, unfinished reading: progress started and a unit still ahead. A closed
 *     paper qualifies only while its plan is active.
 *   - the title falls back to [untitled] when it is blank.
 *
 * Returns null when there is no step to offer.
 */
object NextStepFeedBuilder {

    /** @param words renders the step text; null yields no entry. */
    fun entry(
        papers: Collection<ReadingPaper>,
        today: LocalDay,
        untitled: String,
        edition: BradaniaEdition = BradaniaEdition.current,
        words: (ReadingPaper) -> String?
    ): NextStepEntry? {
        // The progress gate comes first, so an active plan never brings back a paper with no unit
        // ahead.
        val pick = papers
            .filter { paper ->
                if (!paper.progress.isStarted || ReadingPlanner.nextUnit(paper.progress) == null) {
                    return@filter false
                }
                val plan = paper.habit.plan
                val planRuns = plan != null && ReadingPlanner.isActive(plan, paper.progress, today)
                // A closed paper stays visible only while its plan is active.
                paper.progress.closedAt == null || planRuns
            }
            .maxWithOrNull(
                compareBy<ReadingPaper> { it.updatedAt }.thenByDescending { it.key }
            ) ?: return null

        // This repeats the filter's check so the unit is non-null without a forced unwrap.
        val unit = ReadingPlanner.nextUnit(pick.progress) ?: return null
        val step = words(pick) ?: return null
        // Opens the reading guide at the step, coming from the widget.
        val link = ReadingGuideLink.url(
            paperKey = pick.key,
            open = ReadingGuideLink.Open.STEP,
            via = ReadingGuideLink.Via.WIDGET,
            edition = edition
        ) ?: return null

        // A null from words or from the link drops the whole row instead of showing a partial one.
        return NextStepEntry(
            paperKey = pick.key,
            title = pick.habit.title?.trim().orEmpty().ifEmpty { untitled },
            pass = ReadingPlanner.pass(unit),
            step = step,
            deadline = pick.habit.plan?.deadline?.toString(),
            link = link,
            // Truncated to whole seconds.
            updatedAt = pick.updatedAt / 1000 * 1000
        )
    }
}
