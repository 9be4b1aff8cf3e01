package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Delegates to the library so the row needs no collection logic of its own.
 */
internal fun removeFromCollection(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument) {
    library.removeFromCollection(doc)
}
