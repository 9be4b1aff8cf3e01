package com.bradania.family

import java.time.Duration

/** Timing of the in-app messages by which the family's apps promote each other. */
object FamilyNotices {
    /** How long one message stays on screen. */
    val VISIBLE_FOR: Duration = Duration.ofSeconds(12)

    /** The quiet interval between two messages. */
    val QUIET_FOR: Duration = Duration.ofDays(7)
}
