/*
 * Supplies the app-wide citation style source by passing the desktop platform context and a
 * caller's timeout to the shared Zotero implementation, so desktop callers need not pass a
 * context.
 */
package com.bradania.desktop.cite

import android.content.Context

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.cite.styles.CitationFormatSource

/**
 * Builds the citation style source for the whole app: the Zotero flavour's
 * source (the active account's cache and, when unlocked, the Zotero remote).
 */
object CitationSources {
    fun current(timeoutMillis: Long, context: Context = DesktopPlatform.context): CitationFormatSource =
        com.bradania.zotero.cite.CitationSources.current(context, timeoutMillis)
}
