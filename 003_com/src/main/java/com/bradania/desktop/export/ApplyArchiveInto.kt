package com.bradania.desktop.export

import com.bradania.mendeley.annotations.AnnotationDocModel
import kotlin.jvm.internal.Ref

/** Applies a read archive and mirrors whether it replaced a doc into [replaced]. */
internal suspend fun AnnotationDocModel.applyArchiveInto(
    replaced: Ref.BooleanRef,
    preview: PaperExport.ArchivePreview,
    bindToMendeley: Boolean,
) {
    // The flag is written through the shared reference so the caller can read the result after
    // this suspend call returns.
    replaced.element = applyArchive(preview.bytes, bindToMendeley)
}
