package com.bradania.zotero.reading.habit

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.reading.guide.GuideJson
import com.bradania.zotero.reading.guide.ReadingGuide
import java.time.Instant

/** The guide's `updatedAt` in epoch millis, `0` when it was never set. */
fun ReadingGuide.State.getUpdatedAtMillis(): Long =
    if (updatedAt == ReadingGuide.DISTANT_PAST) 0L else updatedAt.toEpochMilli()

/**
 * Snapshot of the guide for habit use, with every time as epoch millis; `foundAnswers` holds each
 * card field the guide reports as found.
 */
fun ReadingGuide.State.progress() =
    GuideProgress(
        step = step,
        completedPasses = completedPasses,
        found = PaperCardField.entries.filterTo(mutableSetOf()) { isFound(it) },
        startedAt = startedAt?.toEpochMilli(),
        closedAt = closedAt?.toEpochMilli(),
        readAt = readAt?.toEpochMilli(),
        updatedAt = getUpdatedAtMillis(),
    )

/** This paper's reading habit, read from the guide's own record and stamped with its `updatedAt`. */
fun ReadingGuide.State.habit(): ReadingHabitRecord =
    ReadingHabitJson.read(toJson()).copy(updatedAt = getUpdatedAtMillis())

fun ReadingGuide.State.withHabit(record: ReadingHabitRecord): ReadingGuide.State {
    // The habit is written into the guide's full JSON, so every other guide field goes through
    // unchanged.
    val json = ReadingHabitJson.write(record, toJson())
    // Keep the guide's own `updatedAt`, so writing the habit does not change it.
    json.put("updatedAt", GuideJson.date(updatedAt))
    // Rebuilding from JSON keeps the habit and the guide in one record, with no second copy to
    // drift.
    return ReadingGuide.State.fromJson(json)
}

/**
 * This state with a sitting recorded on [day], `this` unchanged when that is already true.
 *
 * The result is written without a fresh `updatedAt`, so a sitting never makes its paper read as
 * recently changed.
 */
fun ReadingGuide.State.notingActivity(day: LocalDay): ReadingGuide.State {
    val habit = habit()
    val noted = habit.notingActivity(day)
    // Equal records mean nothing changed, so `this` is returned and no rewrite happens.
    return if (noted == habit) this else withHabit(noted)
}

/**
 * Inverse of the epoch-millis conversion used above.
 */
fun Long.toGuideInstant(): Instant = Instant.ofEpochMilli(this)
