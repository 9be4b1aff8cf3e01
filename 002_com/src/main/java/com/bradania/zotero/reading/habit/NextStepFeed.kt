/*
 * Turns a stored deadline into the whole local days left, for the next-step feed.
 */
package com.bradania.zotero.reading.habit

import java.time.ZoneId

/** The next-step feed's date reading. */
object NextStepFeed {
    /**
     * Days from the local day of [now] in [zone] to the ISO `yyyy-MM-dd` [deadline]: negative once
     * it has passed, 0 on the day itself. Null without a deadline or when it does not parse.
     */
    fun daysLeft(deadline: String?, now: Long, zone: ZoneId): Int? {
        // A null or unparseable deadline returns here, before now is converted.
        val due = LocalDay.parse(deadline) ?: return null
        return LocalDay.of(now, zone).daysUntil(due)
    }
}
