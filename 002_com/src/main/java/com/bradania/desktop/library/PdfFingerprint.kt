package com.bradania.desktop.library

import com.bradania.zotero.billing.LocalPdfAllowance

/** Identifies a PDF via the shared [LocalPdfAllowance] fingerprint. */
suspend fun pdfFingerprint(pdf: ByteArray): String = LocalPdfAllowance.fingerprint(pdf)
