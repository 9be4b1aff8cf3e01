package com.bradania.desktop.reading

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.reading.habit.HabitStrings
import com.bradania.zotero.reading.habit.HabitText
import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.NextStepFeed
import com.bradania.zotero.reading.habit.NextStepFeedBuilder
import com.bradania.zotero.reading.habit.ReadingHabitStore
import com.bradania.zotero.reading.habit.ReadingHabitWords
import java.time.ZoneId

/**
 * Az olvasási szokás szövegei és a következő lépés a desktop felületen;
 * a szövegkulcsokat a desktop [Strings] fordítja.
 */
@StabilityInferred(parameters = 1)
object ReadingHabitDesktop {

    val strings = HabitStrings { key, figures ->
        val k = when (key) {
            HabitText.WIDGET_NEXT_STEP_NAME -> "guide.next_step.name"
            HabitText.WIDGET_DAYS_LEFT -> "guide.next_step.days_left"
            HabitText.WIDGET_DUE_TODAY -> "guide.next_step.due_today"
            HabitText.WIDGET_PAST -> "guide.next_step.past"
            HabitText.UNTITLED -> "outline.untitled"
            else -> key.key
        }
        // Figures are spread as varargs so the desktop Strings can fill its placeholders.
        Strings.get(k, *figures)
    }

    /**
     * A következő lépés megjelenítendő adatai.
     */
    data class NextStep(
        val paperKey: String,
        val title: String,
        val step: String,
        /** A határidő sora, vagy `null`. */
        val deadline: String?,
    )

    /**
     * A store cikkeiből a mai naphoz tartozó következő lépés, vagy `null`, ha nincs.
     */
    fun nextStep(store: ReadingHabitStore, now: Long = System.currentTimeMillis()): NextStep? {
        /**
         * Built once so the untitled title, step wording and deadline line share the same strings
         * and locale.
         */
        val words = words()
        val entry = NextStepFeedBuilder.entry(
            papers = store.papers(),
            today = LocalDay.of(now, ZoneId.systemDefault()),
            untitled = words.shortTitle(null),
            words = words::nextStep,
        ) ?: return null
        /**
         * Returns null earlier when the builder finds no entry for today.
         */
        return NextStep(
            paperKey = entry.paperKey,
            title = entry.title,
            step = entry.step,
            deadline = words.deadlineLine(
                daysLeft = NextStepFeed.daysLeft(entry.deadline, now, ZoneId.systemDefault()),
            ),
        )
    }

    /** Szóalakok a desktop szövegeivel és nyelvével. */
    fun words(): ReadingHabitWords = ReadingHabitWords(strings, Strings.locale)
}
