package com.bradania.zotero.observability

import java.time.ZoneId

/**
 * Zone used for retention, defaulting to the system zone. Kept as a seam so a fixed
 * zone can stand in for the real one.
 */
internal object RetentionZone : () -> ZoneId {
    /**
     * Resolved per call, so a change to the system default zone is picked up.
     */
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
