/*
 * Names every string the reading habit shows as an enum constant carrying its resource key, so a
 * HabitStrings implementation resolves text from a constant instead of a raw string. The constants
 * fall into groups (next-step prompts, plan lines, notifications, paper-card field names, library
 * labels and widget labels), and each group shares its own key prefix.
 */
package com.bradania.zotero.reading.habit

import com.bradania.mendeley.ai.PaperCardField
/** String keys used by the reading habit. */
enum class HabitText(val key: String) {
    /**
     * Renaming a constant leaves lookups intact, but editing a key string changes which text is
     * looked up.
     */
    NEXT_TITLE("reader.guide.next.title"),
    NEXT_ABSTRACT("reader.guide.next.abstract"),
    NEXT_FIGURES("reader.guide.next.figures"),
    NEXT_CONCLUSION("reader.guide.next.conclusion"),
    NEXT_SUMMARY("reader.guide.next.summary"),
    NEXT_FIGURE("reader.guide.next.figure"),
    NEXT_FIGURE_LINKS("reader.guide.next.figure_links"),
    NEXT_FIND("reader.guide.next.find"),
    NEXT_METHODS("reader.guide.next.methods"),

    PLAN_LINE("reader.guide.plan.line"),
    PLAN_LINE_DONE("reader.guide.plan.line.done"),
    PLAN_LINE_PAST("reader.guide.plan.line.past"),
    WEEK("library.guide.week"),

    NOTIFY_NEXT("guide.notify.next"),
    NOTIFY_DEADLINE("guide.notify.deadline"),
    NOTIFY_DEADLINE_TODAY("guide.notify.deadline_today"),
    NOTIFY_SEVERAL_TITLE("guide.notify.several.title"),
    NOTIFY_RECALL_TITLE("guide.notify.recall.title"),
    NOTIFY_RECALL_BODY_3("guide.notify.recall.body.3"),
    NOTIFY_RECALL_BODY_7("guide.notify.recall.body.7"),

    FIELD_QUESTION("ai.cards.field.question"),
    FIELD_METHOD("ai.cards.field.method"),
    FIELD_DATA("ai.cards.field.data"),
    FIELD_FINDINGS("ai.cards.field.findings"),
    FIELD_LIMITATIONS("ai.cards.field.limitations"),

    UNTITLED("library.untitled"),
    LIBRARY_RECALL_WHEN_3("library.guide.recall.when.3"),
    LIBRARY_RECALL_WHEN_7("library.guide.recall.when.7"),

    WIDGET_NEXT_STEP_NAME("widget.next_step.name"),
    WIDGET_DAYS_LEFT("widget.next_step.days_left"),
    WIDGET_DUE_TODAY("widget.next_step.due_today"),
    WIDGET_PAST("widget.next_step.past");

    companion object {
        /**
         * This when covers PaperCardField exhaustively with no else branch, so adding a field
         * there breaks compilation here until it gets its own FIELD_ constant.
         */
        fun field(field: PaperCardField): HabitText = when (field) {
            PaperCardField.QUESTION -> FIELD_QUESTION
            PaperCardField.METHOD -> FIELD_METHOD
            PaperCardField.DATA -> FIELD_DATA
            PaperCardField.FINDINGS -> FIELD_FINDINGS
            PaperCardField.LIMITATIONS -> FIELD_LIMITATIONS
        }
    }
}
