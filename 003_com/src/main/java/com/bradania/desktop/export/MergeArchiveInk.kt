package com.bradania.desktop.export

import com.bradania.mendeley.archive.ArchiveFile
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.ink.InkDocModel

/** Merges the archive's ink sidecar into [model] (never overwrite): the incoming ink is
 *  appended to the current doc, or to an empty ink doc when the model has none yet. */
internal suspend fun PaperExport.mergeArchiveInk(model: InkDocModel, preview: PaperExport.ArchivePreview) {
    val incoming = ArchiveFile.inkBytes(preview.bytes)
    // When the model has no doc yet, the incoming ink is merged into an empty ink doc keyed by the
    // sidecar file id.
    val doc = model.doc ?: BradaniaCore.inkEmpty(sidecarFileId)
    // Merging rather than adopting the incoming bytes keeps the strokes already in the current
    // doc.
    val merged = BradaniaCore.mergeInk(doc, incoming)
    model.adopt(merged)
}
