package com.bradania.family

import java.time.Duration

/** Timing shared by the family's product catalog. */
object FamilyProducts {
    /** How often the remote product catalog is fetched again. */
    val REFRESH_INTERVAL: Duration = Duration.ofDays(1)
}
