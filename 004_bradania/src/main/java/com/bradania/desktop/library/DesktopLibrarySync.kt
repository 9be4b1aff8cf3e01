package com.bradania.desktop.library

import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.library.CatalogSyncPlan
import com.bradania.zotero.observability.Analytics

/** Runs the [plan] a sync pull asked for. Locked shows the paywall
 *  on a manual pull and stays silent on launch. */
internal suspend fun DesktopLibrary.applySyncPlan(plan: CatalogSyncPlan, launch: Boolean) {
    // Skip and FinishWalk do nothing here; only Locked and Fetch change state.
    when (plan) {
        CatalogSyncPlan.Skip -> Unit
        CatalogSyncPlan.Locked -> {
            status = DesktopLibrary.Status.Locked
            // The status turns Locked either way, but the paywall appears only when the user
            // pulled by hand.
            if (!launch) Paywall.require(Analytics.PaywallGate.SYNC)
        }
        is CatalogSyncPlan.FinishWalk -> Unit
        is CatalogSyncPlan.Fetch -> fetch(
            sinceIso = plan.sinceIso,
            trigger = if (launch) Analytics.SyncTrigger.OPEN else Analytics.SyncTrigger.MANUAL,
        )
    }
}
