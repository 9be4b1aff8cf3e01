package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import com.bradania.desktop.cite.PageCitation
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.translation.SentenceLinkLight
import com.bradania.mendeley.translation.SentenceLinkSource
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns
import com.bradania.zotero.ui.PageColor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private val StickyBorder = Color(0xFF8A6D00)
private val StickyDraftFill = Color(0xFFFFE600)
private val ConflictStroke = Color(0xFFD32F2F)

private val SearchFill = Color(0x3AFF9800)
private val SearchCurrentFill = Color(0x66FF9800)
private val SearchCurrentStroke = Color(0xFFE65100)

private val AreaPreview = Color(0xFF3679E0)

private val TranslationDarkPaper = Color(0xFF1F1F1F)
private val TranslationDarkText = Color(0xFFDBDBDB)

internal val TranslationLabelInk = Color(0xFF8A8A8A)

/**
 * Maps a page-space rect through this matrix; the result is the box bounding
 * the mapped rect.
 */
internal fun Matrix.mapped(r: RectF): Rect =
    map(Rect(r.left, r.top, r.right, r.bottom))

/** The ink colour a line of page text takes on the overlay. */
internal fun translationInk(darkPages: Boolean): Color =
    if (darkPages) TranslationDarkText else Color.Black

/**
 * Paints translated text patches over the page: each patch's cover rect in its
 * paper colour, then its laid-out text turned into the patch's frame and scaled
 * from points to pixels. Character ranges in [lit] get a sentence wash.
 */
internal fun DrawScope.drawTranslationPaint(
    patches: List<TranslationPaintPatch>,
    pageToView: Matrix,
    pxPerPoint: Float,
    darkPages: Boolean,
    pageColor: PageColor = PageColor.PAPER,
    lit: Map<TranslationPageOverlayLayout.Item, IntRange> = emptyMap(),
    litColor: Color = Color.Transparent,
    litLook: SentenceLinkLight.Look = SentenceLinkLight.Look.HOVER,
) {
    if (patches.isEmpty()) return
    // The page colour decides the patch paper; the dark default is passed in for dark pages.
    val paper = Color(pageColor.translationPaper(darkPages, TranslationDarkPaper.toArgb()))
    val ink = translationInk(darkPages)
    // One point of outset in px, so a patch at 2 px per point covers 2 px past its rect on every
    // side.
    val outset = 1f * pxPerPoint
    val padding = 2f
    patches.forEach { patch ->
        val r = pageToView.mapped(patch.rect)
        val turn = patch.turnIn(pageToView)
        val (ox, oy) = TranslationPageTurns.frameOrigin(
            r.left, r.top, r.right, r.bottom, turn,
        )
        // Clip to the patch plus its outset.
        clipRect(
            r.left - outset, r.top - outset,
            r.right + outset, r.bottom + outset,
        ) {
            // A patch may carry its own paper colour.
            drawRect(
                patch.paper ?: paper,
                Offset(r.left - outset, r.top - outset),
                Size(r.width + 2 * outset, r.height + 2 * outset),
            )
            // Order matters: translate, rotate, then pad, so the padding follows the turned axes
            // rather than the page axes.
            withTransform({
                // Move to the frame origin, turn, then step in by the padding.
                translate(ox, oy)
                // turn counts quarter turns, so 1 gives 90°, 2 gives 180°, and so on, pivoting on
                // the frame origin chosen by frameOrigin.
                rotate(turn * 90f, Offset.Zero)
                // The vertical step is half the horizontal one, and translationCharacterAt undoes
                // the same 2-point and 1-point insets; change both together or hit-testing drifts
                // from the drawn text.
                translate(padding * pxPerPoint, padding / 2 * pxPerPoint)
            }) {
                // Text layouts are measured in points, so the scale comes after the turn and
                // padding; the padding above is therefore already multiplied by pxPerPoint.
                scale(pxPerPoint, pxPerPoint, Offset.Zero) {
                    drawText(patch.layout, color = patch.ink ?: ink)
                    val item = patch.item
                    if (item != null) {
                        // The wash is drawn after the text, inside the same scaled frame, so its
                        // boxes use the layout's point coordinates.
                        lit[item]?.let { drawLitStretch(patch, it, litColor, darkPages, litLook) }
                    }
                }
            }
        }
    }
}

/**
 * Highlights and underlines for annotations other than sticky notes, with a
 * ring for conflicts and for the selected one. Stickies are drawn by
 * [drawStickyMarkers].
 */
internal fun DrawScope.drawAnnotationMarks(
    highlights: List<StoredHighlight>,
    selectedId: String?,
    pageToView: Matrix,
    pxPerPoint: Float,
    darkPages: Boolean,
    selectionColor: Color,
) {
    highlights.forEach { h ->
        if (h.kind == "sticky_note") return@forEach
        val color = Color(h.colorArgb)
        h.pageRects.forEach { rr ->
            val r = pageToView.mapped(rr)
            if (h.kind == "underline") {
                drawLine(
                    color = color,
                    start = Offset(r.left, r.bottom),
                    end = Offset(r.right, r.bottom),
                    strokeWidth = maxOf(1.5f, 1.2f * pxPerPoint),
                )
            } else if (darkPages) {
                // Dark pages get a plain wash; Multiply is used only on light pages, where it
                // tints without hiding the text.
                drawRect(color.copy(alpha = 0.35f), r.topLeft, r.size)
            } else {
                drawRect(
                    color.copy(alpha = 0.45f), r.topLeft, r.size,
                    blendMode = BlendMode.Multiply,
                )
            }
            // The conflict ring is drawn before the selection ring, so a selected conflicting mark
            // shows the selection colour on top.
            if (h.conflictKind != null) {
                drawRect(
                    color = ConflictStroke, topLeft = r.topLeft, size = r.size,
                    style = Stroke(width = 2.5f),
                )
            }
            if (h.id == selectedId) {
                drawRect(
                    color = selectionColor, topLeft = r.topLeft, size = r.size,
                    style = Stroke(width = 2f),
                )
            }
        }
    }
}

/**
 * Search results on a page: a highlight wash per match, with the current match
 * drawn in a stronger colour and ringed so it stands out from the rest.
 */
internal fun DrawScope.drawSearchHits(
    hits: List<OpenPdfDocument.SearchHit>,
    current: OpenPdfDocument.SearchHit?,
    pageToView: Matrix,
) {
    hits.forEach { hit ->
        val active = hit === current
        hit.rects.forEach { rr ->
            val r = pageToView.mapped(rr)
            drawRect(
                color = if (active) SearchCurrentFill else SearchFill,
                topLeft = r.topLeft, size = r.size,
            )
            if (active) {
                drawRect(
                    color = SearchCurrentStroke, topLeft = r.topLeft, size = r.size,
                    style = Stroke(width = 2f),
                )
            }
        }
    }
}

internal fun DrawScope.drawMentionUnderlines(
    mentions: List<FigureMention>,
    pageToView: Matrix,
    color: Color,
) {
    mentions.forEach { mention ->
        val r = pageToView.mapped(mention.rect)
        drawLine(
            color = color.copy(alpha = 0.45f),
            start = Offset(r.left, r.bottom + 1f),
            end = Offset(r.right, r.bottom + 1f),
            strokeWidth = 1f,
        )
    }
}

/**
 * Faint underlines under every rect of each citation on a page, like
 * [drawMentionUnderlines].
 */
internal fun DrawScope.drawCitationUnderlines(
    citations: List<PageCitation>,
    pageToView: Matrix,
    color: Color,
) {
    citations.forEach { citation ->
        citation.rects.forEach { rr ->
            val r = pageToView.mapped(rr)
            drawLine(
                color = color.copy(alpha = 0.45f),
                start = Offset(r.left, r.bottom + 1f),
                end = Offset(r.right, r.bottom + 1f),
                strokeWidth = 1f,
            )
        }
    }
}

internal fun DrawScope.drawShownTarget(
    target: ReaderState.ShownTarget?,
    pageIndex: Int,
    pageToView: Matrix,
    color: Color,
    darkPages: Boolean,
) {
    // Nothing is drawn unless the target is on this page and currently lit.
    if (target == null || target.pageIndex != pageIndex || !target.lit) return
    target.rects.forEach { rr ->
        val r = pageToView.mapped(rr)
        if (darkPages) drawRect(color.copy(alpha = 0.35f), r.topLeft, r.size)
        else drawRect(
            color.copy(alpha = 0.45f), r.topLeft, r.size,
            blendMode = BlendMode.Multiply,
        )
    }
}

/**
 * The text selection's rectangles, washed over the page.
 */
internal fun DrawScope.drawTextSelection(
    selection: ReaderState.Selection?,
    pageToView: Matrix,
    color: Color,
) {
    selection?.rects?.forEach { rr ->
        val r = pageToView.mapped(rr)
        drawRect(
            color = color.copy(alpha = 0.28f),
            topLeft = r.topLeft,
            size = r.size,
        )
    }
}

/**
 * Sticky note markers for one page: a small ruled-note glyph tinted with the
 * pin colour, with a ring for conflicts and for the selected one.
 *
 * A pin being dragged is skipped at its resting place and drawn at its drop
 * point instead, ringed like a selected one.
 */
internal fun DrawScope.drawStickyMarkers(
    stickies: List<StoredHighlight>,
    selectedId: String?,
    dragged: StickyDrag.Over?,
    pageIndex: Int,
    pageToView: Matrix,
    markerPx: Float,
    density: Float,
    selectionColor: Color,
) {
    stickies.forEach { h ->
        val pin = h.pageRects.firstOrNull() ?: return@forEach
        // A pin being dragged is skipped here and drawn at its drop point below.
        if (dragged?.id == h.id) return@forEach
        // The pin's top-left corner in page space is the marker centre on screen.
        val marker = stickyMarker(pageToView.map(Offset(pin.left, pin.top)),
            Color(h.colorArgb), markerPx, density)
        if (h.conflictKind != null) {
            // The conflict colour rides the ring; the pin colour stays readable.
            drawRect(
                color = ConflictStroke,
                topLeft = Offset(marker.x - 3f, marker.y - 3f),
                size = Size(markerPx + 6f, markerPx + 6f),
                style = Stroke(width = 2.5f),
            )
        }
        if (h.id == selectedId) {
            drawRect(
                color = selectionColor,
                topLeft = Offset(marker.x - 2f, marker.y - 2f),
                size = Size(markerPx + 4f, markerPx + 4f),
                style = Stroke(width = 2f),
            )
        }
    }
    // The dragged pin is drawn only on the page it currently hovers.
    dragged?.takeIf { it.pageIndex == pageIndex }?.let { over ->
        val marker = stickyMarker(pageToView.map(over.point),
            Color(over.colorArgb), markerPx, density)
        // The dragged marker is always ringed in the selection colour, whether or not it is
        // selected.
        drawRect(
            color = selectionColor,
            topLeft = Offset(marker.x - 2f, marker.y - 2f),
            size = Size(markerPx + 4f, markerPx + 4f),
            style = Stroke(width = 2f),
        )
    }
}

/**
 * The rectangle being dragged out in Area mode, in screen px.
 */
internal fun DrawScope.drawAreaSweep(sweep: Pair<Offset, Offset>?) {
    val (from, to) = sweep ?: return
    // Corners are normalised so a sweep dragged up or left still gives a positive size.
    val topLeft = Offset(minOf(from.x, to.x), minOf(from.y, to.y))
    val size = Size(abs(from.x - to.x), abs(from.y - to.y))
    drawRect(color = AreaPreview.copy(alpha = 0.16f), topLeft = topLeft, size = size)
    drawRect(color = AreaPreview, topLeft = topLeft, size = size, style = Stroke(width = 2f))
}

/**
 * The marker of a sticky note not yet placed, centred on [centre].
 */
internal fun DrawScope.drawStickyDraft(centre: Offset, markerPx: Float, density: Float) {
    val topLeft = Offset(centre.x - markerPx / 2, centre.y - markerPx / 2)
    val size = Size(markerPx, markerPx)
    val corner = CornerRadius(3f * density)
    drawRoundRect(color = StickyDraftFill, topLeft = topLeft, size = size, cornerRadius = corner)
    drawRoundRect(
        color = StickyBorder, topLeft = topLeft, size = size,
        cornerRadius = corner, style = Stroke(width = 1.5f * density),
    )
}

/**
 * One sticky note marker: a rounded body in the pin colour with a border and
 * a few faint ruled lines. Returns its top-left so callers can draw a ring
 * around the same box.
 */
private fun DrawScope.stickyMarker(
    point: Offset, color: Color, markerPx: Float, density: Float,
): Offset {
    val topLeft = Offset(point.x - markerPx / 2, point.y - markerPx / 2)
    val size = Size(markerPx, markerPx)
    val corner = CornerRadius(3f * density)
    drawRoundRect(color = color, topLeft = topLeft, size = size, cornerRadius = corner)
    drawRoundRect(
        color = StickyBorder,
        topLeft = topLeft,
        size = size,
        cornerRadius = corner,
        style = Stroke(width = 1.5f * density),
    )
    // Text lines (3) in the dark border colour.
    for (i in 1..3) {
        // Lines sit at 1/4.2, 2/4.2 and 3/4.2 of the marker height; for a 21 px marker that is 5,
        // 10 and 15 px down.
        val y = topLeft.y + i * markerPx / 4.2f
        drawLine(
            color = StickyBorder.copy(alpha = 0.7f),
            start = Offset(topLeft.x + markerPx * 0.22f, y),
            end = Offset(topLeft.x + markerPx * 0.78f, y),
            strokeWidth = density,
        )
    }
    // Callers place rings around this corner using markerPx, so it must match the box drawn here.
    return topLeft
}

/**
 * The sentence-link wash: the hover look is drawn at 0.55× the strength of
 * the others.
 */
private fun sentenceWash(color: Color, darkPages: Boolean, look: SentenceLinkLight.Look): Color {
    // Hover is 0.55 of full strength, so on light pages its alpha is 0.45 × 0.55 ≈ 0.25.
    val strength = if (look == SentenceLinkLight.Look.HOVER) 0.55f else 1f
    return color.copy(alpha = (if (darkPages) 0.35f else 0.45f) * strength)
}

/**
 * The sentence light: a wash over each of this page's boxes, given in page
 * space with the y axis pointing up.
 */
internal fun DrawScope.drawSentenceLight(
    boxes: List<SentenceLinkSource.PageBox>,
    pageIndex: Int,
    pageToView: Matrix,
    color: Color,
    darkPages: Boolean,
    look: SentenceLinkLight.Look,
) {
    val wash = sentenceWash(color, darkPages, look)
    boxes.forEach { box ->
        if (box.pageIndex != pageIndex) return@forEach
        // PDF-upright: top = maxY (larger y is higher on the page).
        val r = pageToView.mapped(
            RectF(box.rect.minX, box.rect.maxY, box.rect.maxX, box.rect.minY),
        )
        if (darkPages) drawRect(wash, r.topLeft, r.size)
        else drawRect(wash, r.topLeft, r.size, blendMode = BlendMode.Multiply)
    }
}

/**
 * Washes a character range of a patch's text, one box per line, spanning the
 * measured extent of the range on that line without trailing whitespace.
 */
private fun DrawScope.drawLitStretch(
    patch: TranslationPaintPatch,
    range: IntRange,
    color: Color,
    darkPages: Boolean,
    look: SentenceLinkLight.Look,
) {
    val layout = patch.layout
    val text = layout.layoutInput.text.text
    // end is exclusive and clamped to the text, so a range reaching past the text is cut short
    // rather than indexing out of bounds.
    val end = min(range.last + 1, text.length)
    // Nothing to draw once clamping leaves the range empty or it starts past the text.
    if (range.first >= end) return
    // Box height comes from the item's font size; patches without an item get no wash.
    val fontSize = patch.item?.fontSize ?: return
    val wash = sentenceWash(color, darkPages, look)
    val firstLine = layout.getLineForOffset(range.first)
    // The last drawn character is end - 1; the max keeps a one-character range on its own line.
    val lastLine = layout.getLineForOffset(max(range.first, end - 1))
    for (line in firstLine..lastLine) {
        val lineEnd = layout.getLineEnd(line)
        val a = max(range.first, layout.getLineStart(line))
        var b = min(end, lineEnd)
        // Trailing spaces on each line are trimmed so the wash stops at the last visible glyph.
        while (b > a && text[b - 1].isWhitespace()) b--
        if (b <= a) continue
        val x0 = layout.getHorizontalPosition(a, usePrimaryDirection = true)
        // At a line end the offset may belong to the next line, so the line's right edge is used
        // instead.
        val x1 = if (b == lineEnd) layout.getLineRight(line)
        else layout.getHorizontalPosition(b, usePrimaryDirection = true)
        val baseline = layout.getLineBaseline(line)
        // The box reaches 0.95 of the font size above the baseline and 0.25 below; at 10 pt that
        // is 9.5 above and 12 tall in all.
        val topLeft = Offset(minOf(x0, x1), baseline - fontSize * 0.95f)
        // minOf and abs keep the box valid for right-to-left text, where x1 may be left of x0.
        val size = Size(abs(x1 - x0), fontSize * 1.2f)
        if (darkPages) drawRect(wash, topLeft, size)
        else drawRect(wash, topLeft, size, blendMode = BlendMode.Multiply)
    }
}

/**
 * The item and character offset under [position] (view px), found by mapping
 * the pointer back through the transforms [drawTranslationPaint] applies to
 * the first patch that contains it. Returns null when the pointer is outside
 * that patch's text lines.
 */
internal fun translationCharacterAt(
    patches: List<TranslationPaintPatch>,
    pageToView: Matrix,
    pxPerPoint: Float,
    position: Offset,
): Pair<TranslationPageOverlayLayout.Item, Int>? {
    val padding = 2f
    for (patch in patches) {
        val item = patch.item ?: continue
        val r = pageToView.mapped(patch.rect)
        // Patches are tried in list order and the first whose mapped rect holds the pointer
        // decides the result.
        if (!r.contains(position)) continue
        val layout = patch.layout
        // Coordinates in the patch's turned frame.
        val (fx, fy) = TranslationPageTurns.inSliceFrame(
            position.x, position.y,
            r.left, r.top, r.right, r.bottom, patch.turnIn(pageToView),
        )
        // Undo the padding, then the points-to-pixels scale.
        val lx = (fx - padding * pxPerPoint) / pxPerPoint
        val ly = (fy - padding / 2 * pxPerPoint) / pxPerPoint
        // The 2-point slack lets a pointer just above or below the text still hit; further out
        // returns null without trying later patches.
        if (ly < -2f || ly > layout.size.height + 2f) return null
        val line = layout.getLineForVerticalPosition(ly)
        // Same 2-point slack to the sides of the chosen line.
        if (lx < layout.getLineLeft(line) - 2f || lx > layout.getLineRight(line) + 2f) return null
        var offset = layout.getOffsetForPosition(Offset(lx, ly))
        // Step back when the found offset starts right of the pointer.
        if (offset > layout.getLineStart(line) &&
            layout.getHorizontalPosition(offset, usePrimaryDirection = true) > lx
        ) offset--
        if (offset >= layout.layoutInput.text.length) offset = layout.layoutInput.text.length - 1
        // Empty text leaves -1 here, which yields null.
        return if (offset >= 0) item to offset else null
    }
    return null
}
