/*
 * Connects LocalPdfAllowance's decide-record-wall checks to the Paywall, filing any PDF over the
 * allowance under the chosen Way's gate, OPEN by default.
 */
package com.bradania.zotero.billing

import android.content.Context
import java.io.File

/**
 * Both ways pass LOCAL_IMPORT as the paywall context; only the analytics gate differs.
 */
fun Paywall.requireLocalPdf(way: LocalPdfAllowance.Way): Boolean = require(way.gate, PaywallContext.LOCAL_IMPORT)

fun LocalPdfAllowance.mayOpen(context: Context, id: String?, way: LocalPdfAllowance.Way = LocalPdfAllowance.Way.OPEN): Boolean =
    mayOpen(context, id) { Paywall.requireLocalPdf(way) }

suspend fun LocalPdfAllowance.mayOpen(context: Context, file: File, way: LocalPdfAllowance.Way = LocalPdfAllowance.Way.OPEN): Boolean =
    mayOpen(context, file) { Paywall.requireLocalPdf(way) }
