package com.bradania.desktop

import android.content.Context
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.FirstPaperReadOffer
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.reading.habit.ReadingHabitStore

/**
 * Initialises the funnel stores read by the desktop UI.
 */
object DesktopStartup {
    /**
     * Each funnel store must be initialised with the context before the desktop UI reads it.
     */
    fun initFunnelStores(context: Context) {
        FirstPaperReadOffer.init(context)
        FirstStepsChecklist.init(context)
        OpenRepairFirst.init(context)
        TrialTryCard.init(context)
        ReadingHabitStore.init(context)
    }

    /**
     * Runs once the window is up: brings the plan current, since the hourly refresh loop waits a
     * full tick before its first pull.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun settle(context: Context) {
        BillingStore.sync()
    }
}
