package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

// The page index is passed to the model as a 1-based page number.
private suspend fun AnnotationDocModel.applyMoveSticky(id: String, pageIndex: Int, x: Float, y: Float) = moveSticky(id, pageIndex + 1, x.toDouble(), y.toDouble())
