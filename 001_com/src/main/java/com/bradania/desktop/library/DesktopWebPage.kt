package com.bradania.desktop.library

import com.bradania.desktop.auth.browse
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.observability.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens paper web pages in the OS browser, with a hook that can capture the URL instead.
 */
object DesktopWebPage {
    // Only these schemes are handed to the OS browser.
    internal val SCHEMES = setOf("http", "https")

    /** When set, receives the URL instead of the OS browser. */
    @Volatile
    var browser: ((String) -> Unit)? = null

    suspend fun open(
        page: PaperWebPage.Address, trigger: PaperWebPage.Trigger,
    ): Boolean = withContext(Dispatchers.IO) {
        // Any failure, including the hook throwing or the browser being turned off, makes open
        // return false instead of throwing.
        val opened = runCatching {
            // Read the volatile hook once so a concurrent change cannot swap it between the check
            // and the call.
            val hook = browser
            if (hook != null) hook(page.url)
            else if (System.getProperty("bradania.webPage.browser") == "off") {
                // The OS browser is turned off for this environment.
                throw UnsupportedOperationException("no browser here")
            } else browse(page.url, SCHEMES)
        }.isSuccess
        // Only pages that actually opened are counted in analytics.
        if (opened) Analytics.webPageOpened(page.source, trigger)
        opened
    }
}
