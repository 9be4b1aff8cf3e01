/*
 * Wraps the desktop auth browse call as a function object taking a URL.
 */
package com.bradania.zotero.billing

import com.bradania.desktop.auth.browse

private object DefaultBrowser : (String) -> Unit {
    override fun invoke(url: String) = browse(url)
}
