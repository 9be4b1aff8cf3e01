package com.bradania.desktop.reader

import com.bradania.desktop.auth.browse

/**
 * Opens [url] through the shared [browse] opener.
 */
internal object BrowseUrl : (String) -> Unit {
    /**
     * Opens any string as given, with no check here.
     */
    override fun invoke(url: String) {
        browse(url)
    }
}
