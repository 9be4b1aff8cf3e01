/*
 * Connects the shared reading-habit logic to the desktop UI. HabitStrings maps habit text keys
 * onto desktop string keys, and nextStep picks today's next step from the store's papers.
 * ReadingNextStepCard draws that step, the week summary and a pending recall. The card registers a
 * listener on the live store and bumps a revision counter on every notification, which re-runs the
 * remembered step and lines computations. Its buttons only queue a target in
 * ReadingGuideLinkInbox, and its effects record that the week line or a recall was shown.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.habit.HabitStrings
import com.bradania.zotero.reading.habit.HabitText
import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.NextStepFeed
import com.bradania.zotero.reading.habit.NextStepFeedBuilder
import com.bradania.zotero.reading.habit.ReadingHabitLines
import com.bradania.zotero.reading.habit.ReadingHabitStore
import com.bradania.zotero.reading.habit.ReadingHabitWords
import java.time.ZoneId

/**
 * Az olvasási szokás szövegei és a következő lépés a desktop felületen;
 * a szövegkulcsokat a desktop [Strings] fordítja.
 */
@StabilityInferred(parameters = 1)
object ReadingHabitDesktop {

    /**
     * Five habit keys are renamed to desktop keys. Any other key is looked up under its own key
     * string, so a new HabitText constant with no branch here uses that name unchanged.
     */
    val strings = HabitStrings { key, figures ->
        val k = when (key) {
            HabitText.WIDGET_NEXT_STEP_NAME -> "guide.next_step.name"
            HabitText.WIDGET_DAYS_LEFT -> "guide.next_step.days_left"
            HabitText.WIDGET_DUE_TODAY -> "guide.next_step.due_today"
            HabitText.WIDGET_PAST -> "guide.next_step.past"
            HabitText.UNTITLED -> "outline.untitled"
            else -> key.key
        }
        // The figures are spread as format arguments to the desktop lookup.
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
         * One ReadingHabitWords instance supplies both the untitled placeholder and the step
         * wording, so both follow the current desktop locale.
         */
        val words = words()
        /**
         * When the builder finds no entry for today, nextStep returns null at once and builds no
         * deadline line.
         */
        val entry = NextStepFeedBuilder.entry(
            papers = store.papers(),
            today = LocalDay.of(now, ZoneId.systemDefault()),
            untitled = words.shortTitle(null),
            words = words::nextStep,
        ) ?: return null
        /**
         * Days left are counted from the entry's deadline to now in the system zone. A null
         * deadlineLine result leaves the card without a deadline row.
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

/**
 * Card showing the next reading step, the week summary and a pending recall.
 * Shows nothing when the edition has no reading guide, there is no live store,
 * or there is nothing to show.
 */
@Composable
fun ReadingNextStepCard(
    isOpenable: (String) -> Boolean,
    now: () -> Long = System::currentTimeMillis,
) {
    // Editions without the reading guide return before any state or effect is created.
    if (!BradaniaEdition.current.offersReadingGuide) return
    // Without a live store there is nothing to read or to subscribe to.
    val store = ReadingHabitStore.live ?: return

    // Bumped on every store change so the remembered values below recompute.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on store, so a different live store gets the listener moved to it and the old one
    // unsubscribed.
    DisposableEffect(store) {
        // The String argument is ignored, so every notification counts as a change.
        val listener: (String) -> Unit = { revision++ }
        store.listeners += listener
        onDispose { store.listeners -= listener }
    }

    val locale = Strings.locale
    // Words are rebuilt only when the locale changes. Because words is also a key below, a locale
    // switch recomputes the step and the lines too.
    val words = remember(locale) { ReadingHabitDesktop.words() }
    // A step whose paper fails isOpenable is dropped, so the card never offers a step it cannot
    // open. now() is read only when this block recomputes.
    val next = remember(revision, words) {
        ReadingHabitDesktop.nextStep(store, now())?.takeIf { isOpenable(it.paperKey) }
    }
    // Uses the same today, zone and isOpenable filter as the step. The result carries the week
    // text, an optional recall and the counts that recordWeekShown stores.
    val lines = remember(revision, words) {
        ReadingHabitLines.lines(
            store.papers(),
            LocalDay.of(now(), ZoneId.systemDefault()),
            ZoneId.systemDefault(),
            words,
            isOpenable,
        )
    }
    // The card disappears only when all three parts are empty. For example, with no step and no
    // week line, a pending recall still shows it.
    if (next == null && lines.week == null && lines.recall == null) return

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (next != null) {
                Text(
                    Strings.get("guide.next_step.name"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    next.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Text(next.step, style = MaterialTheme.typography.bodySmall)
                next.deadline?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Only queues a STEP target for the paper, routed via LIBRARY. Whoever reads the
                // inbox does the opening.
                TextButton(onClick = {
                    ReadingGuideLinkInbox.request(
                        ReadingGuideLink.Target(next.paperKey, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.LIBRARY)
                    )
                }) {
                    Text(Strings.get("guide.next_step.open"))
                }
            }
            lines.week?.let { week ->
                Text(
                    week,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Keyed on the week text, so it records once for each distinct text shown while
                // the card stays composed, using the counts from the same lines result.
                LaunchedEffect(week) {
                    recordWeekShown(now, lines)
                }
            }
            lines.recall?.let { recall ->
                Row(
                    Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            Strings.get("guide.notify.recall.title"),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // after of 7 or more picks the 7-day wording, anything lower the 3-day
                        // one. For example, after = 5 shows the 3-day text.
                        Text(
                            recall.title + " \u00b7 " + Strings.get(
                                if (recall.after >= 7) "library.guide.recall.when.7" else "library.guide.recall.when.3"
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                        )
                    }
                    // Queues a RECALL target keyed by recall.key, the same key that is marked as
                    // shown below.
                    TextButton(onClick = {
                        ReadingGuideLinkInbox.request(
                            ReadingGuideLink.Target(recall.key, ReadingGuideLink.Open.RECALL, ReadingGuideLink.Via.LIBRARY)
                        )
                    }) {
                        Text(Strings.get("guide.notify.recall.open"))
                    }
                }
                // Keyed on key and index, so each distinct recall is marked once when it appears,
                // and recomposition alone does not mark it again.
                LaunchedEffect(recall.key, recall.index) {
                    store.markRecallShown(recall.key, recall.index, now())
                }
            }
        }
    }
}
