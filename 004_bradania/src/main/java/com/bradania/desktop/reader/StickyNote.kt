package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

// sticky note: no color, zero-size rect at the clicked point
internal suspend fun AnnotationDocModel.saveStickyNote(
    position: AnnotationPosition, text: String, pageIndex: Int, x: Float, y: Float,
) = add("sticky_note", listOf(position), text, pageIndex, listOf(RectF(x, y, x, y)), null)
