package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
import java.awt.Font
import java.awt.font.FontRenderContext

// free text annotation at the draft's point, with font size 14, its box hanging down from the point
// (page space runs up) to fit the body's widest line, with an em to spare, by its line count
internal suspend fun AnnotationDocModel.saveFreeText(
    position: AnnotationPosition, body: String, draft: ReaderState.FreeTextDraft,
    color: Triple<Int, Int, Int>,
): Unit {
    val size = AnnotationGeometry.FREE_TEXT_FONT_SIZE
    val font = Font(Font.SANS_SERIF, Font.PLAIN, size.toInt())
    val frc = FontRenderContext(null, true, true)
    val lines = body.lines()
    val width = lines.maxOf { font.getStringBounds(it, frc).width } + size
    val height = lines.size * font.getLineMetrics(body, frc).height.toDouble()
    val box = position.copy(bottomRightX = position.topLeftX + width, bottomRightY = position.topLeftY - height)
    add("text", listOf(box), body, draft.pageIndex,
        listOf(RectF(draft.x, draft.y, (draft.x + width).toFloat(), (draft.y - height).toFloat())), color, size)
}
