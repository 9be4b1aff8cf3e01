/*
 * Decides for the Desktop whether WebDAV PDFs may be fetched and opened, using the shared
 * local-PDF allowance and paywall checks.
 */
package com.bradania.desktop.webdav

import android.content.Context

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.billing.LocalPdfAllowance
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.mayOpen
import com.bradania.mendeley.billing.requireLocalPdf
import com.bradania.mendeley.webdav.LocalImportGate

import java.io.File

/** The Desktop's gate for local PDF imports from WebDAV. */
class DesktopImportGate(private val context: Context = DesktopPlatform.context) : LocalImportGate {
    /**
     * Fetching is allowed when the allowance says content decides; otherwise the paywall check for
     * the OPEN way must pass.
     */
    override fun mayFetch(): Boolean =
        LocalPdfAllowance.contentDecides() || requireLocalPdf(Paywall, LocalPdfAllowance.Way.OPEN)

    override suspend fun mayOpen(file: File): Boolean? = LocalPdfAllowance.mayOpen(context, file)
}
