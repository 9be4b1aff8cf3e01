package com.bradania.mendeley.billing

import android.content.Context

import com.bradania.mendeley.observability.Analytics

import java.io.File

// ─────────────────────────────────────────────────────────────────────────────
// Local-PDF gate — the paywall route used when the one free local-PDF open
// ([LocalPdfAllowance]) does not admit an open.
// ─────────────────────────────────────────────────────────────────────────────

/** The local-PDF import gate — raises the import paywall unless unlocked. */
fun Paywall.requireLocalImport(): Boolean =
    require(Analytics.PaywallGate.LOCAL_IMPORT, PaywallContext.LOCAL_IMPORT)

/** [LocalPdfAllowance.mayOpen] with the local-import paywall as the gate. */
fun LocalPdfAllowance.mayOpen(context: Context, id: String?): Boolean =
    mayOpen(context, id) { Paywall.requireLocalImport() }

/** File-based variant of [mayOpen] with the local-import paywall as the gate. */
suspend fun LocalPdfAllowance.mayOpen(context: Context, file: File): Boolean =
    mayOpen(context, file) { Paywall.requireLocalImport() }
