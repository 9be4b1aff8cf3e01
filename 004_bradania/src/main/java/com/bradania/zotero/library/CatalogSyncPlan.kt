/*
 * Chooses how a catalog pass should run from the library state, walk progress, lock state and
 * trigger, and lets a chosen plan be checked against a wanted one. Automatic triggers can only
 * finish a pending walk or skip. Other triggers fetch, finish the walk, or report the catalog
 * locked.
 */
package com.bradania.zotero.library

/**
 * How a catalog pass should run, as decided by [CatalogSyncPlan.make]:
 *  * [Fetch] fetches items changed since [Fetch.sinceIso], or everything when it is null.
 *  * [FinishWalk] continues a pending walk over [FinishWalk.pendingFolderIds].
 *  * [Skip] does nothing.
 *  * [Locked] means the catalog can't be fetched until it is unlocked.
 */
sealed class CatalogSyncPlan {
    object Skip : CatalogSyncPlan()
    data class Fetch(val sinceIso: String?) : CatalogSyncPlan()
    data class FinishWalk(val pendingFolderIds: List<String>) : CatalogSyncPlan()
    object Locked : CatalogSyncPlan()

    fun covers(wanted: CatalogSyncPlan): Boolean = when {
        wanted is Skip || wanted is Locked -> true
        /**
         * A full fetch (null since) covers any fetch, while an incremental fetch covers only
         * another incremental one: Fetch("t1") covers Fetch("t2") but not Fetch(null).
         */
        this is Fetch && wanted is Fetch -> sinceIso == null || wanted.sinceIso != null
        this is Fetch && wanted is FinishWalk -> true
        this is FinishWalk && wanted is FinishWalk -> true
        else -> false
    }

    companion object {
        fun make(
            hasDocuments: Boolean,
            progress: MembershipProgress?,
            pending: List<String>,
            lastSyncedIso: String?,
            isUnlocked: Boolean,
            forceFull: Boolean,
            trigger: CatalogSyncTrigger,
            nowMillis: Long,
            rateLimitedUntilMillis: Long? = null,
        ): CatalogSyncPlan {
            if (trigger == CatalogSyncTrigger.AUTOMATIC) {
                if (!hasDocuments || progress == null) return Skip
                // Automatic passes give up once progress records three automatic attempts.
                if (progress.automaticAttempts >= 3) return Skip
                if (pending.isEmpty()) return Skip
                rateLimitedUntilMillis?.let { if (nowMillis < it) return Skip }
                return if (isUnlocked) {
                    if (progress.isInitialCatalog || progress.isWithinResumeWindow(nowMillis)) {
                        FinishWalk(pending)
                    } else {
                        Skip
                    }
                } else if (progress.isInitialCatalog) {
                    FinishWalk(pending)
                } else {
                    Skip
                }
            }
            // A launch pass is planned as if unlocked, so it always reaches the fetch branches
            // below.
            val effectivelyUnlocked = isUnlocked || trigger == CatalogSyncTrigger.LAUNCH
            if (!effectivelyUnlocked) {
                // With no documents, a locked catalog still gets a full fetch; otherwise only an
                // initial walk may continue.
                if (!hasDocuments) return Fetch(null)
                if (progress?.isInitialCatalog == true) return FinishWalk(pending)
                return Locked
            }
            if (forceFull) return Fetch(null)
            // Without stored documents the last-synced time is ignored, so the fetch is full.
            return Fetch(if (hasDocuments) lastSyncedIso else null)
        }
    }
}
