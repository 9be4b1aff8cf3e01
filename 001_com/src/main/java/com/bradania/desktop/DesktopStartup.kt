package com.bradania.desktop

import android.content.Context
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.FirstPaperReadOffer
import com.bradania.mendeley.billing.FreePapers
import com.bradania.mendeley.onboarding.FirstStepsChecklist
import com.bradania.mendeley.onboarding.RoleSurvey
import com.bradania.mendeley.onboarding.TrialTryCard

/**
 * Startup initialisation of the funnel and onboarding stores (first-paper-read offer,
 * free papers, first-steps checklist, trial-try card, role survey).
 */
object DesktopStartup {

    /** Initialises the funnel and onboarding stores with the given context. */
    fun initFunnelStores(context: Context) {
        // Each store is initialised once here with the given context, before any of them is read;
        // the order below is the only sequencing this function imposes.
        FirstPaperReadOffer.init(context)
        FreePapers.init(context)
        FirstStepsChecklist.init(context)
        TrialTryCard.init(context)
        RoleSurvey.init(context)
    }

    /**
     * Runs once the window is up: brings the plan current, since the hourly refresh loop waits a
     * full tick before its first pull.
     */
    suspend fun onWindowShown() {
        BillingStore.sync()
    }
}
