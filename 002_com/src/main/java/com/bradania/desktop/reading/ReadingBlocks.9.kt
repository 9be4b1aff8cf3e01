package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.reading.InlineMath
import com.bradania.zotero.reading.InlineMathSpan
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.ReadingPdfBox

private const val MATH_PAD = 4f

/** Grows [rect] by [by] on every side, in PDF y-up space (top above bottom). */
fun padded(rect: RectF, by: Float = MATH_PAD) = RectF(
    minOf(rect.left, rect.right) - by,
    maxOf(rect.top, rect.bottom) + by,
    maxOf(rect.left, rect.right) + by,
    minOf(rect.top, rect.bottom) - by,
)

/** Area marks given in page-fraction units: a translucent fill plus an outline, thicker for the selected one. */
private fun DrawScope.drawAreas(
    areas: List<AreaMark>,
    selectedId: String?,
    outline: Color,
) {
    for (area in areas) {
        // Unit coordinates are page fractions scaled to the canvas. For example, left 0.1 on an
        // 800px-wide canvas gives 80px.
        val box = Rect(
            area.unit.left * size.width,
            area.unit.top * size.height,
            area.unit.right * size.width,
            area.unit.bottom * size.height,
        )
        // Boxes under 1px in either dimension are skipped rather than drawn as specks.
        if (box.width < 1f || box.height < 1f) continue
        val base = Color(area.colorArgb)
        drawRoundRect(base.copy(alpha = 0.25f), box.topLeft, box.size, CornerRadius(3f))
        val selected = area.id == selectedId
        drawRoundRect(
            if (selected) outline else base.copy(alpha = 0.85f),
            box.topLeft,
            box.size,
            CornerRadius(3f),
            Stroke(width = if (selected) 2.5f else 1.5f),
        )
    }
}

/** Vertical mark bar at the row's left edge, starting below [topInset]. */
private fun drawRowMark(topInset: Dp, mark: Color, scope: DrawScope) {
    scope.apply {
        val top = topInset.toPx() + 2.dp.toPx()
        // If the row is shorter than the inset plus margins, the height clamps to 0 instead of
        // going negative.
        val height = (size.height - top - 2.dp.toPx()).coerceAtLeast(0f)
        drawRoundRect(
            color = mark,
            topLeft = Offset(20.dp.toPx() - 1.5.dp.toPx(), top),
            size = Size(3.dp.toPx(), height),
            cornerRadius = CornerRadius(1.5.dp.toPx()),
        )
    }
}

/** Opens the row menu at the pointer on a secondary press that no change has consumed yet. */
private fun openRowMenu(menuAt: MutableState<Offset?>, event: PointerEvent) {
    // Only an unconsumed secondary press opens the menu. Consuming every change afterwards keeps
    // other pointer handlers from reacting to the same click.
    if (event.buttons.isSecondaryPressed && event.changes.none { it.isConsumed }) {
        menuAt.value = event.changes.firstOrNull()?.position
        event.changes.forEach { it.consume() }
    }
}

private fun revealSource(onRevealSource: (Int) -> Unit, item: ReadingItem, menuAt: MutableState<Offset?>) {
    menuAt.value = null
    // sourcePage is 1-based; the callback takes a 0-based page index.
    onRevealSource(item.sourcePage!! - 1)
}

private fun pinFigure(model: ReadingSurfaceModel, id: String, menuAt: MutableState<Offset?>) {
    menuAt.value = null
    model.state.pinFigure(id)
}

/** Inline-equation placeholders for a text row, keyed by [InlineMath.key]. */
private fun inlineMathContent(
    math: List<InlineMathSpan>,
    bodySp: Float,
    maxWidthSp: Float,
    pxPerSp: Float,
    color: Color,
    load: suspend (Int, RectF, Float) -> ImageBitmap?,
): Map<String, InlineTextContent> = buildMap {
    math.forEachIndexed { i, span ->
        // Suppressed spans get no inline content.
        if (span.suppressed) return@forEachIndexed
        val (widthSp, heightSp) = InlineMath.displaySize(span, bodySp, maxWidthSp)
        // This is computed once per span, outside the composable content lambda.
        val pxPerPoint = InlineMath.pxPerPoint(span, widthSp, pxPerSp)
        put(
            InlineMath.key(i),
            InlineTextContent(
                Placeholder(
                    width = widthSp.sp,
                    height = heightSp.sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                ),
            ) { inlineMathContentItem(span, pxPerPoint, load, color, it) },
        )
    }
}

/**
 * ReadingPdfBox.of takes its edges in left, bottom, right, top order, so RectF's bottom goes
 * second.
 */
private fun RectF.pdfBox(): ReadingPdfBox = ReadingPdfBox.of(left, bottom, right, top)
