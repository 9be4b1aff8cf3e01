package com.bradania.desktop.reader

import com.bradania.desktop.auth.browse

/** Opens a URL in the browser. */
internal val BrowseReference = { url: String -> browse(url) }
