package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition

// free text annotation at the draft's point, with font size 14
internal suspend fun AnnotationDocModel.saveFreeText(
    position: AnnotationPosition, body: String, draft: ReaderState.FreeTextDraft,
    color: Triple<Int, Int, Int>,
) = add("text", listOf(position), body, draft.pageIndex,
    listOf(RectF(draft.x, draft.y, draft.x, draft.y)), color, 14.0)
