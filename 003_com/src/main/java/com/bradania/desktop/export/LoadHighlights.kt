package com.bradania.desktop.export

import com.bradania.desktop.platform.readBytesShared
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.annotations.parseVisibleHighlights

/**
 * Reads a paper's visible highlights from its annotation sidecar. A missing sidecar or a read or parse
 * failure yields an empty list.
 */
internal suspend fun loadHighlights(candidate: OpenPaper): List<StoredHighlight> {
    // A paper with no sidecar file has no highlights, so a missing file is an empty list rather
    // than a failure.
    val sidecar = AnnotationSidecarStore.sidecarFor(candidate.file)
    if (!sidecar.isFile) return emptyList()
    // A sidecar that can't be read or parsed is treated like one with no highlights, so one bad
    // file can't stop the backfill.
    return runCatching { parseVisibleHighlights(sidecar.readBytesShared()) }.getOrDefault(emptyList())
}
