package com.bradania.desktop.library

import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.library.CatalogSyncPlan
import com.bradania.mendeley.observability.Analytics

/**
 * Act on the sync plan: skip / finish the walk / lock and open the paywall /
 * fetch. The launch path never opens the paywall.
 */
internal suspend fun DesktopLibrary.refreshPlan(plan: CatalogSyncPlan, launch: Boolean): Unit =
    when (plan) {
        // Skip and FinishWalk need no action here, so the current status stays as it is.
        CatalogSyncPlan.Skip -> Unit
        is CatalogSyncPlan.FinishWalk -> Unit
        CatalogSyncPlan.Locked -> {
            status = DesktopLibrary.Status.Locked
            // At launch the status still switches to Locked, but the paywall opens only on a
            // manual refresh.
            if (!launch) Paywall.require(Analytics.PaywallGate.SYNC)
            Unit
        }
        is CatalogSyncPlan.Fetch ->
            fetch(plan.sinceIso, if (launch) Analytics.SyncTrigger.OPEN else Analytics.SyncTrigger.MANUAL)
    }
