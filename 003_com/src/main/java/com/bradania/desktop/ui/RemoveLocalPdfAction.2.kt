package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Kept as a top-level function so rows can capture it in a remembered lambda.
 */
internal fun removeLocalPdf(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument) {
    library.removeLocalPdf(doc)
}
