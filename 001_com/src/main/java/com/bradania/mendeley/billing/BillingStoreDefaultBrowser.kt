package com.bradania.mendeley.billing

import com.bradania.desktop.auth.browse

/** Opens a URL in the browser. */
private object BillingStoreDefaultBrowser : (String) -> Unit {
    /**
     * Passes the URL through unchanged; opening it is left entirely to browse.
     */
    override fun invoke(url: String) = browse(url)
}
