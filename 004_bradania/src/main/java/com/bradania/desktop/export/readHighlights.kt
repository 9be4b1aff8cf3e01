package com.bradania.desktop.export

import com.bradania.desktop.platform.readBytesShared
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.parseVisibleHighlights

/** The visible persisted highlights for [onDisk], read from its sidecar. Any failure → empty. */
suspend fun readHighlights(onDisk: OpenPaper): List<StoredHighlight> =
    try {
        // Throwable is caught, not just Exception, so read and parse errors of any kind give an
        // empty list.
        parseVisibleHighlights(
            AnnotationSidecarStore.sidecarFor(onDisk.file).readBytesShared(),
        )
    } catch (t: Throwable) {
        // An empty list cannot be told apart from a sidecar that holds no visible highlights.
        emptyList()
    }
