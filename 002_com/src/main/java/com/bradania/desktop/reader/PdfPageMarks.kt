package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.bradania.desktop.cite.PageCitation
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.PageColor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Fixed ARGB values, not theme-derived.
private val StickyBorder = Color(0xFF8A6D00)
private val StickyDraftFill = Color(AnnotationKind.DEFAULT_ARGB)
// Outline for a highlight that carries a sync conflict.
private val ConflictStroke = Color(0xFFD32F2F)
// Fixed ARGB values, not theme-derived.
private val SearchFill = Color(0x3AFF9800)
private val SearchCurrentFill = Color(0x66FF9800)
private val SearchCurrentStroke = Color(0xFFE65100)
private val AreaPreview = Color(0xFF3679E0)
// Hits found in recognized (OCR) text get their own tint, apart from ordinary matches.
private val RecognizedFill = Color(0f, 0.72f, 0.78f, 0.34f)
private val RecognizedCurrentStroke = Color(0f, 0.72f, 0.78f, 0.72f)
// The dark paper passed to PageColor.translationPaper for colour-inverted pages.
private val TranslationDarkPaper = Color(0xFF1F1F1F)
private val TranslationDarkText = Color(0xFFDBDBDB)
internal val TranslationLabelInk = Color(0xFF8A8A8A)

/** Alpha of the fill under an annotation that is being moved or resized. */
private const val DRAG_FILL_ALPHA = 0.2784314f

/** Font size, in points, for free text that has none of its own. */
private const val DEFAULT_FREE_TEXT_POINTS = 14.0

/** Maps a page-space rectangle into view space. */
fun Matrix.mapped(r: RectF): Rect = map(Rect(r.left, r.top, r.right, r.bottom))

fun DrawScope.drawTranslationPaint(
  patches: List<TranslationPaintPatch>,
  pageToView: Matrix,
  pxPerPoint: Float,
  darkPages: Boolean,
  pageColor: PageColor = PageColor.PAPER,
) {
  if (patches.isEmpty()) return
  // On light pages the paper comes from the page colour; the dark grey is passed for pages drawn
  // with inverted colours.
  val paper = Color(pageColor.translationPaper(darkPages, TranslationDarkPaper.toArgb()))
  val ink = translationInk(darkPages)
  // How far the paper patch reaches past the translated rect on every side.
  val out = 1f * pxPerPoint
  // Inset of the text inside the patch, in points: this much on the left, half of it on top.
  val padding = 2f
  for (patch in patches) {
    val v = pageToView.mapped(patch.rect)
    // Clipping to the patch keeps text that overflows its translated rect from spilling onto the
    // page around it.
    clipRect(v.left - out, v.top - out, v.right + out, v.bottom + out) {
      drawRect(
        color = paper,
        topLeft = Offset(v.left - out, v.top - out),
        size = Size(v.right - v.left + 2 * out, v.bottom - v.top + 2 * out),
      )
      // The text starts padding points in from the left and half that from the top; it is laid out
      // in points, so the scale below turns it into view pixels.
      translate(v.left + padding * pxPerPoint, v.top + padding / 2 * pxPerPoint) {
        scale(pxPerPoint, pxPerPoint, pivot = Offset.Zero) {
          drawText(textLayoutResult = patch.layout, color = ink)
        }
      }
    }
  }
}

/** The ink the translation patches are drawn with. */
internal fun translationInk(darkPages: Boolean): Color = if (darkPages) TranslationDarkText else Color.Black

internal fun DrawScope.drawAnnotationMarks(
  highlights: List<StoredHighlight>,
  selectedId: String?,
  pageToView: Matrix,
  pxPerPoint: Float,
  darkPages: Boolean,
  selectionColor: Color,
  textMeasurer: androidx.compose.ui.text.TextMeasurer? = null,
  editableId: String? = null,
  drag: AnnotationGeometryDrag.Preview? = null,
) {
  for (h in highlights) {
    if (h.kind == "sticky_note") continue // sticky notes are drawn by drawStickyMarkers

    val color = Color(h.colorArgb)
    // Free text is turned by its own rotation, negated for the view; every
    // other kind is drawn upright.
    val freeText = h.kind == "text"
    // Free text turns counter to its stored rotation, because the view's y axis runs down while
    // page rotation is counted the other way; other kinds get zero so the outlines stay upright.
    val turned = if (freeText) -(h.rotation ?: 0.0).toFloat() else 0f
    for (r in h.pageRects) {
      val rect = pageToView.mapped(r)
      // The annotation being dragged: free text is previewed shifted by the
      // drag offset; other kinds get their preview after this loop.
      if (drag?.id == h.id) {
        if (freeText) {
          translate(drag.offset.x, drag.offset.y) {
            drawFreeText(h, rect, pxPerPoint, textMeasurer)
            rotate(turned, pivot = rect.center) {
              drawRect(
                color = selectionColor,
                topLeft = rect.topLeft,
                size = rect.size,
                style = Stroke(width = 2f),
              )
            }
          }
        }
        continue
      }
      when (h.kind) {
        "image" -> drawRect(
          color = color.copy(alpha = 1f),
          topLeft = rect.topLeft,
          size = rect.size,
          style = Stroke(width = max(2f, 1.5f * pxPerPoint)),
        )

        "text" -> drawFreeText(h, rect, pxPerPoint, textMeasurer)

        "underline" -> drawLine(
          color = color,
          start = Offset(rect.left, rect.bottom),
          end = Offset(rect.right, rect.bottom),
          strokeWidth = max(1.5f, 1.2f * pxPerPoint),
        )
        else -> if (darkPages) {
          // Multiply would darken dark pages to near black, so dark pages get a plain translucent
          // fill instead.
          drawRect(color = color.copy(alpha = 0.35f), topLeft = rect.topLeft, size = rect.size)
        } else {
          // Multiply lets the page's text show through the colour, as a marker pen would on paper.
          drawRect(
            color = color.copy(alpha = 0.45f),
            topLeft = rect.topLeft,
            size = rect.size,
            blendMode = BlendMode.Multiply,
          )
        }
      }
      // The outlines share the free text's rotation so they stay around the turned box; for every
      // other kind the angle is zero.
      rotate(turned, pivot = rect.center) {
        if (h.conflictKind != null) {
          drawRect(color = ConflictStroke, topLeft = rect.topLeft, size = rect.size, style = Stroke(width = 2.5f))
        }
        // The editable annotation gets the edit frame instead of the selection outline.
        if (h.id == selectedId && h.id != editableId) {
          drawRect(color = selectionColor, topLeft = rect.topLeft, size = rect.size, style = Stroke(width = 2f))
        }
      }
      if (h.id == editableId) drawEditFrame(rect, color)
    }
  }
  // The live move or resize of an annotation, drawn over the page at its
  // previewed box while no rotation is in progress.
  if (drag != null && drag.rotation == null) {
    highlights.firstOrNull { it.id == drag.id }?.let { h ->
      val color = Color(h.colorArgb)
      // The preview box is used as it is, without the page-to-view mapping, so it is already in
      // view space.
      val rect = Rect(drag.box.left, drag.box.top, drag.box.right, drag.box.bottom)
      drawRect(color = color.copy(alpha = DRAG_FILL_ALPHA), topLeft = rect.topLeft, size = rect.size)
      drawEditFrame(rect, color)
    }
  }
}

/** A dashed frame with a grip on each corner around an annotation that can be edited. */
private fun DrawScope.drawEditFrame(rect: Rect, color: Color) {
  val ring = color.copy(alpha = 1f)
  // Widths and sizes are scaled by density so the frame and its grips keep the same on-screen size
  // whatever the zoom.
  val grip = 2f * density
  drawRect(
    color = ring,
    topLeft = rect.topLeft,
    size = rect.size,
    style = Stroke(width = grip, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * density, 4f * density))),
  )
  // The corner grips: a white filled square with an outline in the annotation's colour.
  val knob = 10f * density
  val corners = CornerRadius(2f * density, 2f * density)
  for (c in arrayOf(rect.topLeft, rect.topRight, rect.bottomLeft, rect.bottomRight)) {
    // Each grip is centred on its corner, half of it inside the box and half outside.
    val at = Offset(c.x - knob / 2f, c.y - knob / 2f)
    drawRoundRect(color = Color.White, topLeft = at, size = Size(knob, knob), cornerRadius = corners)
    drawRoundRect(color = ring, topLeft = at, size = Size(knob, knob), cornerRadius = corners, style = Stroke(width = grip))
  }
}

/** Lays out a free-text annotation's body to the width of its box and draws it turned by its rotation, negated for the view. Blank text or a missing measurer draws nothing. */
private fun DrawScope.drawFreeText(h: StoredHighlight, rect: Rect, pxPerPoint: Float, textMeasurer: TextMeasurer?) {
  val body = h.text?.takeIf { it.isNotBlank() } ?: return
  val measurer = textMeasurer ?: return
  // A missing font size falls back to 14 points; at 2 px per point that is 28 px.
  val sizePx = ((h.fontSize ?: DEFAULT_FREE_TEXT_POINTS) * pxPerPoint).toFloat()
  // A box under one pixel wide or text under one pixel tall would give an empty or useless layout,
  // so nothing is drawn.
  if (rect.width < 1f || sizePx < 1f) return
  val style = TextStyle(
    fontSize = (sizePx / (density * fontScale)).sp,
    color = Color(h.colorArgb).copy(alpha = 1f),
  )
  val layout = measurer.measure(
    text = body,
    style = style,
    constraints = Constraints(maxWidth = rect.width.toInt().coerceAtLeast(1)),
  )
  rotate(-(h.rotation ?: 0.0).toFloat(), pivot = rect.center) {
    drawText(textLayoutResult = layout, topLeft = rect.topLeft)
  }
}

fun DrawScope.drawSearchHits(
  hits: List<OpenPdfDocument.SearchHit>,
  current: OpenPdfDocument.SearchHit?,
  pageToView: Matrix,
) {
  for (hit in hits) {
    // Identity, not equality, picks the current hit, so an equal hit elsewhere in the list is not
    // lit as current.
    val isCurrent = hit === current
    for (r in hit.rects) {
      val v = pageToView.mapped(r)
      // Hits from recognized text get the cyan tint and only a stroke when current; ordinary hits
      // also take a stronger fill when current.
      if (hit.recognized) {
        drawRect(color = RecognizedFill, topLeft = v.topLeft, size = v.size)
        if (isCurrent) {
          drawRect(color = RecognizedCurrentStroke, topLeft = v.topLeft, size = v.size, style = Stroke(width = 2f))
        }
      } else {
        drawRect(color = if (isCurrent) SearchCurrentFill else SearchFill, topLeft = v.topLeft, size = v.size)
        if (isCurrent) {
          drawRect(color = SearchCurrentStroke, topLeft = v.topLeft, size = v.size, style = Stroke(width = 2f))
        }
      }
    }
  }
}

/**
 * A hairline under each figure/table mention, drawn at reduced alpha as a passive
 * "this is clickable" cue.
 */
fun DrawScope.drawMentionUnderlines(
  mentions: List<FigureMention>,
  pageToView: Matrix,
  color: Color,
) {
  for (mention in mentions) {
    val v = pageToView.mapped(mention.rect)
    drawLine(
      color = color.copy(alpha = 0.45f),
      start = Offset(v.left, v.bottom + 1f),
      end = Offset(v.right, v.bottom + 1f),
      strokeWidth = 1f,
    )
  }
}

/**
 * The same passive "this is clickable" cue as [drawMentionUnderlines], under each citation.
 */
fun DrawScope.drawCitationUnderlines(
  citations: List<PageCitation>,
  pageToView: Matrix,
  color: Color,
) {
  for (citation in citations) {
    for (r in citation.rects) {
      val v = pageToView.mapped(r)
      drawLine(
        color = color.copy(alpha = 0.45f),
        start = Offset(v.left, v.bottom + 1f),
        end = Offset(v.right, v.bottom + 1f),
        strokeWidth = 1f,
      )
    }
  }
}

/**
 * Highlights the shown target's rects, only on its own page and only while it is lit.
 */
fun DrawScope.drawShownTarget(
  target: ReaderState.ShownTarget?,
  pageIndex: Int,
  pageToView: Matrix,
  color: Color,
  darkPages: Boolean,
) {
  // Nothing is drawn with no target, on any other page, or while the target is not lit.
  if (target == null || target.pageIndex != pageIndex || !target.lit) return
  for (r in target.rects) {
    val v = pageToView.mapped(r)
    if (darkPages) {
      drawRect(color = color.copy(alpha = 0.35f), topLeft = v.topLeft, size = v.size)
    } else {
      drawRect(color = color.copy(alpha = 0.45f), topLeft = v.topLeft, size = v.size, blendMode = BlendMode.Multiply)
    }
  }
}

/** Live text selection preview; the selection's rects are in page space and mapped to the view. */
fun DrawScope.drawTextSelection(
  selection: ReaderState.Selection?,
  pageToView: Matrix,
  color: Color,
) {
  val rects = selection?.rects ?: return
  for (r in rects) {
    val v = pageToView.mapped(r)
    drawRect(color = color.copy(alpha = 0.28f), topLeft = v.topLeft, size = v.size)
  }
}

/** Sticky-note markers, plus the one being dragged when it is over this page. */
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
  for (h in stickies) {
    // Only the first rect places a sticky note; a note with no rects is skipped.
    val r = h.pageRects.firstOrNull() ?: continue
    // The note being dragged is left out here and drawn once, at the pointer, below.
    if (dragged?.id == h.id) continue
    // The marker is centred on the rect's top-left corner in page space, not on the rect's middle.
    val topLeft = stickyMarker(pageToView.map(Offset(r.left, r.top)), Color(h.colorArgb), markerPx, density)
    if (h.conflictKind != null) {
      // The conflict ring sits 3 px out and the selection ring 2 px out, so both can show at once
      // without overlapping.
      drawRect(color = ConflictStroke, topLeft = Offset(topLeft.x - 3f, topLeft.y - 3f), size = Size(markerPx + 6f, markerPx + 6f), style = Stroke(width = 2.5f))
    }
    if (h.id == selectedId) {
      drawRect(color = selectionColor, topLeft = Offset(topLeft.x - 2f, topLeft.y - 2f), size = Size(markerPx + 4f, markerPx + 4f), style = Stroke(width = 2f))
    }
  }
  // A drag over some other page draws nothing here; that page draws it.
  dragged?.takeIf { it.pageIndex == pageIndex }?.let { over ->
    val topLeft = stickyMarker(pageToView.map(over.point), Color(over.colorArgb), markerPx, density)
    drawRect(color = selectionColor, topLeft = Offset(topLeft.x - 2f, topLeft.y - 2f), size = Size(markerPx + 4f, markerPx + 4f), style = Stroke(width = 2f))
  }
}

/** Draws a note-shaped marker centred on [centre] and returns its top-left corner. */
private fun DrawScope.stickyMarker(
  centre: Offset,
  color: Color,
  markerPx: Float,
  density: Float,
): Offset {
  val left = centre.x - markerPx / 2f
  val top = centre.y - markerPx / 2f
  val topLeft = Offset(left, top)
  val size = Size(markerPx, markerPx)
  val corner = CornerRadius(3f * density, 3f * density)
  drawRoundRect(color = color, topLeft = topLeft, size = size, cornerRadius = corner)
  drawRoundRect(color = StickyBorder, topLeft = topLeft, size = size, cornerRadius = corner, style = Stroke(width = 1.5f * density))
  for (line in 1..3) {
    // Dividing by 4.2 rather than 4 moves the three lines a little up, leaving a wider gap at the
    // bottom; with 24 px they land at about 5.7, 11.4 and 17.1 px.
    val y = top + markerPx * line / 4.2f
    drawLine(
      color = StickyBorder.copy(alpha = 0.7f),
      start = Offset(left + markerPx * 0.22f, y),
      end = Offset(left + markerPx * 0.78f, y),
      strokeWidth = density,
    )
  }
  return topLeft
}

/** The area-highlight sweep shown live while the mouse is held, before commit. */
fun DrawScope.drawAreaSweep(sweep: Pair<Offset, Offset>?) {
  // Either corner may be the start, so min and abs give the same box whichever way the mouse is
  // dragged.
  val (a, b) = sweep ?: return
  val topLeft = Offset(min(a.x, b.x), min(a.y, b.y))
  val size = Size(abs(a.x - b.x), abs(a.y - b.y))
  drawRect(color = AreaPreview.copy(alpha = 0.16f), topLeft = topLeft, size = size)
  drawRect(color = AreaPreview, topLeft = topLeft, size = size, style = Stroke(width = 2f))
}

/** A placed text draft's insertion caret, one line tall from [topLeft]. */
fun DrawScope.drawFreeTextDraft(topLeft: Offset, linePx: Float, color: Color) {
  drawLine(
    color = color,
    start = topLeft,
    end = Offset(topLeft.x, topLeft.y + linePx),
    strokeWidth = max(2f, 1.5f * density),
  )
}

/** A freshly placed sticky-note draft's marker, centred on [centre]. */
fun DrawScope.drawStickyDraft(centre: Offset, markerPx: Float, density: Float) {
  val topLeft = Offset(centre.x - markerPx / 2f, centre.y - markerPx / 2f)
  val size = Size(markerPx, markerPx)
  val corner = CornerRadius(3f * density, 3f * density)
  // A draft is drawn before it has a colour of its own, so it takes the default annotation colour
  // and has no lines.
  drawRoundRect(color = StickyDraftFill, topLeft = topLeft, size = size, cornerRadius = corner)
  drawRoundRect(color = StickyBorder, topLeft = topLeft, size = size, cornerRadius = corner, style = Stroke(width = 1.5f * density))
}
