package com.bradania.desktop.webdav

import android.content.Context
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.billing.LocalPdfAllowance
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.mayOpen
import com.bradania.mendeley.billing.requireLocalImport
import com.bradania.mendeley.webdav.LocalImportGate
import java.io.File

/**
 * Desktop [LocalImportGate]: [mayFetch] passes while the local PDF allowance
 * has room or the paywall grants a local import, and [mayOpen] defers to the
 * allowance's own check for the file.
 */
internal class DesktopImportGate(
    private val context: Context = DesktopPlatform.context,
) : LocalImportGate {
    /**
     * The allowance is checked first, so the paywall is only asked when the allowance has no room;
     * the short-circuit keeps it from prompting needlessly.
     */
    override fun mayFetch(): Boolean = LocalPdfAllowance.contentDecides() || Paywall.requireLocalImport()
    /**
     * Opening asks only the allowance for this file and never falls back to the paywall, unlike
     * fetching.
     */
    override suspend fun mayOpen(file: File): Boolean = LocalPdfAllowance.mayOpen(context, file)
}
