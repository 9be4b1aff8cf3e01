package com.bradania.desktop.reader

import android.graphics.RectF

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.drawText

import com.bradania.desktop.cite.PageCitation
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.pdf.OpenPdfDocument

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The marks drawn on top of a rendered page. Each is a [DrawScope] extension taking the
 * page-points → page-pixels matrix and mapping every rect through it, so the overlays
 * stay aligned at any zoom.
 */

internal fun Matrix.mapped(r: RectF): Rect = map(Rect(r.left, r.top, r.right, r.bottom))

/**
 * Paint [patches] over the original page text: an opaque paper rect over the source
 * rect, then the translated text laid out on it. In the dark pages theme the rect
 * paints dark paper with light ink.
 */
fun DrawScope.drawTranslationPaint(
    patches: List<TranslationPaintPatch>,
    pageToView: Matrix,
    pxPerPoint: Float,
    darkPages: Boolean,
) {
    if (patches.isEmpty()) return
    val paper = if (darkPages) TranslationDarkPaper else Color.White
    val ink = if (darkPages) TranslationDarkText else Color.Black
    // Bleed and padding are given in page points and scaled here, so at 3 px per point the paper
    // reaches 3 px past the rect and the text sits 6 px in.
    val bleedPx = 1f * pxPerPoint
    val padPx = 2f * pxPerPoint
    patches.forEach { patch ->
        val rect = pageToView.mapped(patch.rect)
        // The paper reaches one point past the source rect on every side.
        val clip = Rect(
            left = rect.left - bleedPx,
            top = rect.top - bleedPx,
            right = rect.right + bleedPx,
            bottom = rect.bottom + bleedPx,
        )
        // The clip keeps translated text that runs longer than the source rect from spilling onto
        // neighbouring page content; anything past the one-point bleed is cut off.
        withTransform({ clipRect(clip.left, clip.top, clip.right, clip.bottom, ClipOp.Intersect) }) {
            drawRect(
                paper,
                Offset(rect.left - bleedPx, rect.top - bleedPx),
                Size(rect.right - rect.left + 2 * bleedPx, rect.bottom - rect.top + 2 * bleedPx),
            )
            // The text starts two points in from the left and one point down, so it sits inside
            // the paper rather than on its edge. At 2 px per point that is 4 px right and 2 px
            // down.
            translate(
                rect.left + padPx,
                rect.top + padPx / 2f,
            ) {
                // The layout is measured in page points; scale it up to view pixels.
                withTransform({ scale(pxPerPoint, pxPerPoint, Offset.Zero) }) {
                    drawText(patch.layout, color = ink)
                }
            }
        }
    }
}

/**
 * The saved highlight / underline marks in each highlight's own colour, with a red
 * frame on a conflicted one and an outline in [selectionColor] on the selected one.
 * Sticky notes are drawn by [drawStickyMarkers] instead.
 */
fun DrawScope.drawAnnotationMarks(
    highlights: List<StoredHighlight>,
    selectedId: String?,
    pageToView: Matrix,
    pxPerPoint: Float,
    darkPages: Boolean,
    selectionColor: Color,
) {
    // Sticky notes are left out here because drawStickyMarkers draws them as markers, not as rect
    // fills.
    highlights
        .asSequence()
        .filter { it.kind != "sticky_note" }
        .forEach { highlight ->
        val color = Color(highlight.colorArgb)
        highlight.pageRects.forEach { rawRect ->
            val rect = pageToView.mapped(rawRect)
            // Underlines are drawn along the bottom edge of each rect; every other kind besides
            // sticky notes is filled as a highlight.
            if (highlight.kind == "underline") {
                // The stroke never drops below 1.5 px, so underlines stay visible when zoomed far
                // out; above 1.25 px per point it scales with zoom.
                drawLine(
                    color = color,
                    start = Offset(rect.left, rect.bottom),
                    end = Offset(rect.right, rect.bottom),
                    strokeWidth = max(1.5f, 1.2f * pxPerPoint),
                )
            } else {
                // Dark pages get a plain tint, light pages a multiplied one.
                if (darkPages) {
                    drawRect(color.copy(alpha = 0.35f), rect.topLeft, rect.size)
                } else {
                    // Multiply darkens the text under the tint instead of washing over it, so the
                    // ink stays readable on white paper; on dark pages it would turn the tint
                    // nearly black, hence the plain fill there.
                    drawRect(
                        color.copy(alpha = 0.45f),
                        rect.topLeft,
                        rect.size,
                        blendMode = BlendMode.Multiply,
                    )
                }
            }
            // A conflict outlines the mark in red; the selected mark gets a ring in the
            // selection colour over both.
            if (highlight.conflictKind != null) {
                // Stroke widths here are in view pixels, not scaled with zoom, so the frames keep
                // the same thickness at every scale.
                drawRect(
                    ConflictStroke,
                    rect.topLeft,
                    rect.size,
                    style = Stroke(width = 2.5f),
                )
            }
            // The selection ring is drawn last, so it sits on top of the conflict frame when both
            // apply.
            if (highlight.id == selectedId) {
                drawRect(
                    selectionColor,
                    rect.topLeft,
                    rect.size,
                    style = Stroke(width = 2f),
                )
            }
        }
    }
}

/**
 * The document search's hits: the current one a stronger fill with an outline, the
 * others a faint wash. [SearchHit.rects] are in page-point coordinates, like the marks.
 */
fun DrawScope.drawSearchHits(
    hits: List<OpenPdfDocument.SearchHit>,
    current: OpenPdfDocument.SearchHit?,
    pageToView: Matrix,
) {
    hits.forEach { hit ->
        val isCurrent = hit === current
        hit.rects.forEach { rawRect ->
            val rect = pageToView.mapped(rawRect)
            drawRect(
                if (isCurrent) SearchCurrentFill else SearchFill,
                rect.topLeft,
                rect.size,
            )
            if (isCurrent) {
                drawRect(
                    SearchCurrentStroke,
                    rect.topLeft,
                    rect.size,
                    style = Stroke(width = 2f),
                )
            }
        }
    }
}

/**
 * The figure-mention underlines: a faint hairline just under each mention's rect.
 */
fun DrawScope.drawMentionUnderlines(
    mentions: List<FigureMention>,
    pageToView: Matrix,
    color: Color,
) {
    mentions.forEach { mention ->
        val rect = pageToView.mapped(mention.rect)
        drawLine(
            color.copy(alpha = 0.45f),
            Offset(rect.left, rect.bottom + 1f),
            Offset(rect.right, rect.bottom + 1f),
            strokeWidth = 1f,
        )
    }
}

/** The citation underlines: the same hairline under every rect of each citation. */
fun DrawScope.drawCitationUnderlines(
    citations: List<PageCitation>,
    pageToView: Matrix,
    color: Color,
) {
    citations.forEach { citation ->
        citation.rects.forEach { rawRect ->
            val rect = pageToView.mapped(rawRect)
            drawLine(
                color.copy(alpha = 0.45f),
                Offset(rect.left, rect.bottom + 1f),
                Offset(rect.right, rect.bottom + 1f),
                strokeWidth = 1f,
            )
        }
    }
}

/**
 * The shown target on this page, while it is lit: a tint over its rects, plain on dark
 * pages and multiplied on light ones.
 */
fun DrawScope.drawShownTarget(
    target: ReaderState.ShownTarget?,
    pageIndex: Int,
    pageToView: Matrix,
    color: Color,
    darkPages: Boolean,
) {
    // Nothing is drawn for a null target, a target on another page, or one that is no longer lit.
    val shown = target?.takeIf { it.pageIndex == pageIndex && it.lit } ?: return
    shown.rects.forEach { rawRect ->
        val rect = pageToView.mapped(rawRect)
        if (darkPages) {
            drawRect(color.copy(alpha = 0.35f), rect.topLeft, rect.size)
        } else {
            drawRect(
                color.copy(alpha = 0.45f),
                rect.topLeft,
                rect.size,
                blendMode = BlendMode.Multiply,
            )
        }
    }
}

/**
 * The copy selection: a quiet tint over its rects.
 */
fun DrawScope.drawTextSelection(
    selection: ReaderState.Selection?,
    pageToView: Matrix,
    color: Color,
) {
    selection?.rects?.forEach { rawRect ->
        val rect = pageToView.mapped(rawRect)
        drawRect(color.copy(alpha = 0.28f), rect.topLeft, rect.size)
    }
}

/**
 * The sticky-note markers: a ruled square at each note's first rect corner, framed in
 * red when conflicted and in [selectionColor] when selected. A note being dragged
 * ([dragged]) is skipped at its stored spot and drawn at the drag point instead, when
 * that point lies on this page.
 */
fun DrawScope.drawStickyMarkers(
    stickies: List<StoredHighlight>,
    selectedId: String?,
    dragged: StickyDrag.Over?,
    pageIndex: Int,
    pageToView: Matrix,
    markerPx: Float,
    density: Float,
    selectionColor: Color,
) {
    stickies.forEach { sticky ->
        val rawRect = sticky.pageRects.firstOrNull() ?: return@forEach
        // The dragged note is skipped here even when it is dropped on another page; it reappears
        // only where the drag point lies, so it is never drawn twice.
        if (dragged?.id == sticky.id) return@forEach
        val topLeft = stickyMarker(
            pageToView.map(Offset(rawRect.left, rawRect.top)),
            Color(sticky.colorArgb),
            markerPx,
            density,
        )
        if (sticky.conflictKind != null) {
            // The conflict frame is 3 px out on each side and the selection ring 2 px out, so both
            // can show at once without overlapping.
            drawRect(
                ConflictStroke,
                topLeft + Offset(-3f, -3f),
                Size(markerPx + 6f, markerPx + 6f),
                style = Stroke(width = 2.5f),
            )
        }
        if (sticky.id == selectedId) {
            drawRect(
                selectionColor,
                topLeft + Offset(-2f, -2f),
                Size(markerPx + 4f, markerPx + 4f),
                style = Stroke(width = 2f),
            )
        }
    }
    // The note mid-drag, at its drag point, with the selection ring.
    if (dragged != null && dragged.pageIndex == pageIndex) {
        val topLeft = stickyMarker(
            pageToView.map(dragged.point),
            Color(dragged.colorArgb),
            markerPx,
            density,
        )
        // The dragged note always gets the selection ring, whether or not it matches selectedId.
        drawRect(
            selectionColor,
            topLeft + Offset(-2f, -2f),
            Size(markerPx + 4f, markerPx + 4f),
            style = Stroke(width = 2f),
        )
    }
}

/** The area-sweep: the dragged region while in flight — tint + thin outline. */
fun DrawScope.drawAreaSweep(sweep: Pair<Offset, Offset>?) {
    sweep ?: return
    val (a, b) = sweep
    // The two corners may come in any order, since the sweep can be dragged in any direction; min
    // and abs turn them into a top-left and a size that is never negative.
    val topLeft = Offset(min(a.x, b.x), min(a.y, b.y))
    val area = Size(abs(a.x - b.x), abs(a.y - b.y))
    drawRect(AreaPreview.copy(alpha = 0.16f), topLeft, area)
    drawRect(AreaPreview, topLeft, area, style = Stroke(width = 2f))
}

/**
 * The tap-placed draft sticky: a filled rounded square with the marker border, centred
 * on [centre].
 */
fun DrawScope.drawStickyDraft(
    centre: Offset,
    markerPx: Float,
    density: Float,
) {
    // Centring subtracts half the marker size, so a 24 px marker at (100, 100) has its top-left at
    // (88, 88).
    val topLeft = Offset(centre.x - markerPx / 2, centre.y - markerPx / 2)
    val corners = CornerRadius(3f * density)
    drawRoundRect(StickyDraftFill, topLeft, Size(markerPx, markerPx), corners)
    drawRoundRect(
        StickyBorder,
        topLeft,
        Size(markerPx, markerPx),
        corners,
        style = Stroke(width = 1.5f * density),
    )
}

/** Draws a ruled sticky-note square centred on [centre] and returns its top-left. */
@Suppress("LongParameterList")
private fun DrawScope.stickyMarker(centre: Offset, color: Color, markerPx: Float, density: Float): Offset {
    val topLeft = Offset(centre.x - markerPx / 2, centre.y - markerPx / 2)
    val corners = CornerRadius(3f * density)
    drawRoundRect(color, topLeft, Size(markerPx, markerPx), corners)
    drawRoundRect(StickyBorder, topLeft, Size(markerPx, markerPx), corners, style = Stroke(width = 1.5f * density))
    repeat(3) { row ->
        val y = topLeft.y + markerPx * (row + 1) / 4.2f
        val ruleColor = StickyBorder.copy(alpha = 0.7f)
        drawLine(
            ruleColor,
            Offset(topLeft.x + markerPx * 0.22f, y),
            Offset(topLeft.x + markerPx * 0.78f, y),
            strokeWidth = density,
        )
    }
    // The top-left is returned so callers can place their frames around the square without
    // computing it again.
    return topLeft
}

private val StickyBorder = Color(0xFF8A6D00)
private val StickyDraftFill = Color(0xFFFFE600)
private val ConflictStroke = Color(0xFFD32F2F)
private val SearchFill = Color(0x3AFF9800)
private val SearchCurrentFill = Color(0x66FF9800)
private val SearchCurrentStroke = Color(0xFFE65100)
private val AreaPreview = Color(0xFF3679E0)
private val TranslationDarkPaper = Color(0xFF1F1F1F)
private val TranslationDarkText = Color(0xFFDBDBDB)

/** Muted grey ink for translation labels. */
internal val TranslationLabelInk = Color(0xFF8A8A8A)
