package com.bradania.desktop.export

import com.bradania.mendeley.archive.ArchiveFile
import com.bradania.zotero.ink.InkDocModel

/**
 * A step that merges the ink stored in the archive [preview] into the given document ink model.
 */
internal fun ArchiveMergeIn(preview: PaperExport.ArchivePreview): suspend (InkDocModel) -> Unit = { model: InkDocModel ->
    model.mergeIn(ArchiveFile.inkBytes(preview.bytes))
}
