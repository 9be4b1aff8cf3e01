package com.bradania.desktop.export

import com.bradania.mendeley.annotations.AnnotationDocModel

/** Runs [action] on the paper's annotation model, mirroring [mergeInkInto]. */
suspend fun PaperExport.applyToAnnotations(action: suspend (AnnotationDocModel) -> Unit) = action(annotations)
