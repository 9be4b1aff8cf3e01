package com.bradania.desktop.ui

import com.bradania.desktop.auth.browse

/**
 * Opens a checkout URL in the user's default browser. Launch failure is swallowed.
 */
fun openPurchaseUrl(url: String) {
    // Same best-effort launch as the open-URL action; errors never propagate.
    runCatching { browse(url) }
}
