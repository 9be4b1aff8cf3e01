package com.bradania.desktop.library

import com.bradania.mendeley.billing.LocalPdfAllowance

/**
 * The id under which [pdf] is counted by the local PDF allowance: its
 * fingerprint.
 */
internal fun mayUploadId(pdf: ByteArray): String =
    LocalPdfAllowance.fingerprint(pdf)
