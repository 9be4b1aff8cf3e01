package com.bradania.desktop.handoff

import com.bradania.zotero.annotations.AnnotationDocModel

/**
 * Applies a reconciled archive to the document.
 *
 * @return whether the document contents were replaced.
 */
internal suspend fun AnnotationDocModel.applyArchiveStep(archive: ByteArray): Boolean =
    applyArchive(archive, false)
