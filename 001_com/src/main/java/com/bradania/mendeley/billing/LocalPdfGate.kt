package com.bradania.mendeley.billing

import android.content.Context
import com.bradania.desktop.workspace.LocalPapers
import java.io.File

/** Fires the paywall for this way's local-PDF gate. */
fun Paywall.requireLocalPdf(way: LocalPdfAllowance.Way): Boolean =
    requireOnPaper(way.gate, false, PaywallContext.LOCAL_IMPORT)

/**
 * The journal frame a paper spends from: OPEN frames per FILE, ADD keys only
 * on an already-known sha1.
 */
fun LocalPdfAllowance.Way.frame(file: File, sha1: String?): LocalPdfAllowance.Frame? = when (this) {
    // OPEN keys the frame on the file's identity, with aliases built from the hash so the same
    // bytes under another file can match.
    LocalPdfAllowance.Way.OPEN -> LocalPdfAllowance.Frame(LocalPapers.fileIdOf(file), FreePapers.keys(null, sha1))
    // ADD has no frame without a hash; the key is lowercased to match the lowercase hex
    // fingerprints.
    LocalPdfAllowance.Way.ADD -> sha1?.let { LocalPdfAllowance.Frame(it.lowercase()) }
}

/**
 * A paper may be ADDED now: the overlord holds it, otherwise the journal
 * frame's pool admits it (spend taken here), otherwise the wall fires LIVE.
 */
fun LocalPdfAllowance.mayAdd(context: Context, sha1: String?): Boolean =
    mayOpen(
        context,
        sha1,
        sha1?.let { LocalPdfAllowance.Frame(it.lowercase()) },
    ) {
        // The wall runs only after the entitlement, opened-set and pool checks have all refused.
        Paywall.requireLocalPdf(LocalPdfAllowance.Way.ADD)
    }

/**
 * The paper-OPEN seam: the fingerprint and frame are taken from the file,
 * then the wall fires LIVE for this way.
 */
suspend fun LocalPdfAllowance.mayOpen(
    context: Context,
    file: File,
    way: LocalPdfAllowance.Way = LocalPdfAllowance.Way.OPEN,
): Boolean = mayOpen(context, file, { f, s -> way.frame(f, s) }) { Paywall.requireLocalPdf(way) }
