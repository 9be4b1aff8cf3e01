package com.bradania.mendeley.library

/**
 * What one step of the catalogue walk is allowed to do.
 */
internal sealed class CatalogSyncPlan {
    /** Fetch the catalogue: in full, or as a delta since [sinceIso]. */
    data class Fetch(val sinceIso: String?) : CatalogSyncPlan()

    /** Continue the folder walk over the pending folders. */
    data class FinishWalk(val pendingFolderIds: List<String>) : CatalogSyncPlan()

    /** Nothing to do. */
    object Skip : CatalogSyncPlan()

    /** The library is locked and nothing else may run. */
    object Locked : CatalogSyncPlan()

    /** Is a freshly computed [wanted] plan already covered by this one? */
    fun covers(wanted: CatalogSyncPlan): Boolean = when {
        /**
         * Skip and Locked ask for no work, so any running plan already satisfies them.
         */
        wanted is Skip || wanted is Locked -> true
        // Re-reading the whole catalogue is at least as broad as any delta.
        this is Fetch && wanted is Fetch -> sinceIso == null || wanted.sinceIso != null
        // A fetch covers a walk continuation; a walk only covers another walk.
        this is Fetch && wanted is FinishWalk -> true
        /**
         * A walk over one pending list covers a later walk regardless of which folders it lists.
         */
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
        ): CatalogSyncPlan = when (trigger) {
            CatalogSyncTrigger.AUTOMATIC -> when {
                !hasDocuments || progress == null -> Skip
                // After three automatic attempts the walk waits for a non-automatic trigger.
                progress.automaticAttempts >= 3 -> Skip
                // Nothing pending: the walk is finished.
                pending.isEmpty() -> Skip
                // An upstream 429 holds back requests until it expires.
                rateLimitedUntilMillis != null && nowMillis < rateLimitedUntilMillis -> Skip
                // An unlocked automatic run resumes only the first catalogue walk or one still
                // within its resume window.
                isUnlocked -> if (progress.isInitialCatalog || progress.isWithinResumeWindow(nowMillis)) {
                    FinishWalk(pending)
                } else {
                    Skip
                }
                // Only the first walk may go on while locked.
                progress.isInitialCatalog -> FinishWalk(pending)
                else -> Skip
            }
            else -> when {
                // Launch counts as unlocked.
                isUnlocked || trigger == CatalogSyncTrigger.LAUNCH -> when {
                    // forceFull wins even when a previous sync time exists.
                    forceFull -> Fetch(null)
                    // Without documents there is nothing to take a delta from.
                    !hasDocuments -> Fetch(null)
                    else -> Fetch(lastSyncedIso)
                }
                // Locked with an empty library: a full fetch is still allowed, since there is
                // nothing to protect yet.
                !hasDocuments -> Fetch(null)
                // Locked, but the first walk may still continue; a null progress falls through to
                // Locked.
                progress?.isInitialCatalog == true -> FinishWalk(pending)
                else -> Locked
            }
        }
    }
}
