package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

/** Moves a sticky note; the model counts pages from one. */
internal suspend fun AnnotationDocModel.moveSticky(id: String, pageIndex: Int, x: Float, y: Float) =
    moveSticky(id, pageIndex + 1, x.toDouble(), y.toDouble())
