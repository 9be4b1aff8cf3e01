package com.bradania.desktop.reading

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import com.bradania.desktop.cite.BlockCitation
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.InlineMath
import com.bradania.zotero.reading.LineJoinBasis
import com.bradania.zotero.reading.ReadingFootnoteLinks
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.ReadingTextLayout
import kotlin.math.max

private val SearchHit = Color(0xFFFFD60A)

private val SearchCurrent = Color(0xFFFF7A00)

private val ReadAloudTint = Color(125, 190, 255)

/** Drops the row's entry from the column geometry when the row leaves composition. */
private fun DisposableEffectScope.disposeTextRowGeometry(
    geometry: ReadingColumnGeometry,
    index: Int,
): DisposableEffectResult =
    onDispose { geometry.remove(index) }

/** Records where the row sits, so the column can map pointer positions onto it. */
private fun onTextRowPositioned(geometry: ReadingColumnGeometry, index: Int, coordinates: LayoutCoordinates) {
    geometry.coordinates(index, coordinates)
}

/**
 * Paint under the text: search hits, the flashed hit, marker pens, the read-aloud
 * bloom and the column selection, in that order.
 */
private fun DrawScope.drawTextRowBackground(
    model: ReadingSurfaceModel,
    index: Int,
    caption: Boolean,
    markups: List<InlineMarkup>,
    em: Float,
    item: ReadingItem,
    layoutState: MutableState<TextLayoutResult?>,
    dark: Boolean,
    text: String,
    selectionColor: Color,
) {
    // Nothing is painted until the first layout exists, because every rect comes from it.
    val l = layoutState.value ?: return
    val hits = model.searchHits
    model.hitsIn(index, caption).forEach { hitIndex ->
        val hit = hits[hitIndex]
        // The current hit stands out in orange. Other hits use a yellow that is lighter on dark
        // surfaces.
        val tint =
            if (hitIndex == model.searchIndex) SearchCurrent.copy(alpha = 0.55f)
            else SearchHit.copy(alpha = if (dark) 0.35f else 0.5f)
        lineRects(l, hit.start, hit.end, em, true).forEach {
            drawRoundRect(tint, it.topLeft, it.size, CornerRadius(2f))
        }
    }
    model.flash
        ?.takeIf { it.itemIndex == index && it.inCaption == caption }
        ?.let { f ->
            lineRects(l, f.start, f.end, em, true).forEach {
                drawRoundRect(SearchCurrent.copy(alpha = 0.35f), it.topLeft, it.size, CornerRadius(2f))
            }
        }
    // Captions get only search and flash highlights. Markups, read-aloud and selection apply to
    // body text only.
    if (caption) return
    // Underlines are drawn over the text instead, in the content pass.
    for (m in markups) {
        if (m.kind != "underline") {
            val tint = Color(m.colorArgb)
            lineRects(l, m.start, m.end, em, true).forEach {
                if (dark) {
                    // Multiply barely shows on a dark surface, so fill instead.
                    drawRect(tint.copy(alpha = 0.38f), it.topLeft, it.size)
                } else {
                    // Multiply tints the light background while dark glyphs stay dark, so the text
                    // remains readable under the pen.
                    drawRect(
                        color = tint.copy(alpha = 0.5f),
                        topLeft = it.topLeft,
                        size = it.size,
                        blendMode = BlendMode.Multiply,
                    )
                }
            }
        }
    }
    for (span in model.readAloud.spansIn(item)) {
        lineRects(l, span.start, span.end, em, true).forEach {
            drawRoundRect(
                ReadAloudTint.copy(alpha = if (dark) 0.4f else 0.45f),
                it.topLeft,
                it.size,
                CornerRadius(2f),
            )
        }
    }
    model.selection?.let { sel ->
        selectionRange(sel, index, text.length)?.let { (s, e) ->
            lineRects(l, s, e, em, false).forEach {
                drawRect(selectionColor, it.topLeft, it.size)
            }
        }
    }
}

/**
 * Paint over the text: underlines, the outline of the selected annotation, citation
 * and footnote markers, saved ink and the stroke being drawn.
 */
private fun ContentDrawScope.drawTextRowOverlay(
    caption: Boolean,
    model: ReadingSurfaceModel,
    markups: List<InlineMarkup>,
    em: Float,
    citations: List<BlockCitation>,
    footnotes: List<ReadingFootnoteLinks.Link>,
    hasInk: Boolean,
    inkLayout: ReadingTextLayout?,
    ink: ReadingInkView,
    item: ReadingItem,
    baseEm: Float,
    inkBasis: LineJoinBasis,
    density: Density,
    inkArmed: Boolean,
    layoutState: MutableState<TextLayoutResult?>,
    outlineColor: Color,
) {
    // The content is drawn first, so everything below lands on top of the glyphs.
    drawContent()
    if (caption) return
    val l = layoutState.value ?: return
    val selectedId = model.selectedAnnotationId
    for (m in markups) {
        if (m.kind == "underline") {
            val tint = Color(m.colorArgb)
            lineRects(l, m.start, m.end, em, true).forEach {
                // The underline sits 0.1 em above the rect bottom. Its width is never below 1.5
                // px: em 20 gives 1.8 px, while em 10 would give 0.9 and is clamped to 1.5.
                val y = it.bottom - em * 0.1f
                drawLine(tint, Offset(it.left, y), Offset(it.right, y), max(1.5f, em * 0.09f))
            }
        }
        // The outline applies to any markup kind whose id matches, underline or fill.
        if (m.id == selectedId) {
            lineRects(l, m.start, m.end, em, true).forEach {
                drawRoundRect(outlineColor, it.topLeft, it.size, CornerRadius(3f), style = Stroke(2f))
            }
        }
    }
    for (citation in citations) {
        // The marker range is an inclusive IntRange, while lineRects takes an exclusive end, hence
        // last + 1.
        lineRects(l, citation.marker.range.first, citation.marker.range.last + 1, em, true).forEach {
            val y = it.bottom + 1f
            // Citation and footnote markers share one style: a faint 1 px line just below the
            // rect.
            drawLine(outlineColor.copy(alpha = 0.45f), Offset(it.left, y), Offset(it.right, y), 1f)
        }
    }
    for (link in footnotes) {
        lineRects(l, link.start, link.end, em, true).forEach {
            val y = it.bottom + 1f
            drawLine(outlineColor.copy(alpha = 0.45f), Offset(it.left, y), Offset(it.right, y), 1f)
        }
    }
    if (hasInk) {
        // Saved ink needs the precomputed inkLayout. Without it, the rest of the overlay is
        // skipped.
        val t = inkLayout ?: return
        drawReadingInk(
            ink.strokes(
                item.inkBucket,
                InkGeometry.Text(t, em, baseEm, l.size.width, l.size.height, inkBasis),
                density.density,
            ),
        )
    }
    if (inkArmed) {
        drawReadingLive(model.inkEditor, item, density.density)
    }
}

/** Ink geometry of the row's current layout, or null before the first layout. */
private fun textRowInkGeometry(
    em: Float,
    baseEm: Float,
    inkBasis: LineJoinBasis,
    layoutState: MutableState<TextLayoutResult?>,
): InkGeometry? {
    val l = layoutState.value ?: return null
    // A fresh ReadingTextLayout is derived from the current result on each call.
    return InkGeometry.Text(ReadingTextLayout.from(l, em), em, baseEm, l.size.width, l.size.height, inkBasis)
}

/**
 * Keeps the latest layout, hands it to the column geometry and, when the row holds
 * inline math, tracks the width available to it in sp.
 */
private fun onTextRowLayout(
    geometry: ReadingColumnGeometry?,
    index: Int,
    math: List<*>,
    density: Density,
    layoutState: MutableState<TextLayoutResult?>,
    maxWidthSp: MutableFloatState,
    result: TextLayoutResult,
) {
    // The layout is stored before the column geometry sees it, so later draws use the same result
    // the geometry holds.
    layoutState.value = result
    geometry?.layout(index, result)
    if (math.isNotEmpty()) {
        // density times fontScale is pixels per sp. For example, with a density of 2 and fontScale
        // of 1, one sp is 2 px. A null result leaves the previous width in place.
        InlineMath.layoutWidthSp(
            result.layoutInput.constraints.maxWidth,
            density.density * density.fontScale,
        )?.let { widthSp ->
            if (widthSp != maxWidthSp.floatValue) {
                maxWidthSp.floatValue = widthSp
            }
        }
    }
}
