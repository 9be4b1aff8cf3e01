package com.bradania.zotero.observability

/**
 * Clock used for retention, in epoch milliseconds. Kept as a seam so a fixed instant
 * can stand in for the real clock.
 */
internal object RetentionNow : () -> Long {
    /**
     * Read on every call, so each retention check sees the current instant, not one fixed at load.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
