package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.bradania.mendeley.pdf.PdfiumWriter
import com.bradania.mendeley.translation.PdfRect
import com.bradania.mendeley.translation.SymbolFontMarks
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns

import java.io.File

import kotlin.math.ceil

/** Writes translated items onto copies of the source pages as image patches: each translated
 *  item is filled at its box in its paper colour and the translation is drawn over it, with the
 *  laid-out lines also placed as engine text. */
object TranslationExportPdfDesktop {
  /** Pixel density of a patch image. */
  const val PIXELS_PER_POINT = 4f

  /** Margin added around each item's box in the replaced region, in points. */
  const val REGION_MARGIN = 2f

  suspend fun write(
    source: File,
    target: File,
    items: List<TranslationPageOverlayLayout.Item>,
    turns: TranslationPageTurns = TranslationPageTurns.NONE,
  ): PdfiumWriter.Result = PdfiumWriter.writeWithMarks(source, target, marks(items, turns))

  /** Per page, one patch and one replaced region per patchable item; pages without any
   *  patch are left out. */
  fun marks(
    items: List<TranslationPageOverlayLayout.Item>,
    turns: TranslationPageTurns = TranslationPageTurns.NONE,
  ): Map<Int, PdfiumWriter.PageMarks> = items.groupBy { it.pageIndex }
    .mapValues { (pageIndex, pageItems) ->
      val turn = turns.pages[pageIndex]
      // Items with no paint patch are dropped here, so images, texts and replaced regions stay
      // aligned item for item.
      val drawn = pageItems.mapNotNull { item -> patch(item, turn)?.let { item to it } }
      PdfiumWriter.PageMarks(
        images = drawn.map { it.second.first },
        texts = drawn.flatMap { it.second.second },
        replace = drawn.map { (item, _) ->
          floatArrayOf(
            item.rect.minX - REGION_MARGIN, item.rect.minY - REGION_MARGIN,
            item.rect.maxX + REGION_MARGIN, item.rect.maxY + REGION_MARGIN,
          )
        },
      )
    }
    .filterValues { !it.isEmpty() }

  /** One patch: the image to paint, in page space, plus the engine text of its laid-out
   *  lines. Turned items are drawn in upright space and mapped back onto the page. */
  fun patch(
    item: TranslationPageOverlayLayout.Item,
    turn: TranslationPageTurns.Turn? = null,
  ): Pair<PdfiumWriter.PageImage, List<PdfiumWriter.PageText>>? {
    // Returning null leaves the item out of the page's marks, with no replaced region.
    val paint = TranslationPaintPatch.of(item) ?: return null
    val outset = 1f
    val padding = 2f
    // The turn only applies to items whose quarter turns are not a multiple of four.
    val canvasTurn = turn?.takeIf { item.quarterTurns.mod(4) != 0 }

    /** A point of the drawing space in page space. */
    fun onPage(x: Float, y: Float): Pair<Float, Float> =
      if (canvasTurn == null) {
        x to y
      } else {
        // A degenerate rect maps a single point through the turn; its min corner is that point.
        TranslationPageTurns.pageSpace(PdfRect(x, y, x, y), canvasTurn).let { it.minX to it.minY }
      }

    // The item's box in the space the drawing happens in: upright space for turned content.
    val displayed = if (canvasTurn != null) TranslationPageTurns.upright(item.rect, canvasTurn) else item.rect
    val displayedLeft = displayed.minX - outset
    val displayedTop = displayed.minY - outset
    val displayedRight = displayed.maxX + outset
    val displayedBottom = displayed.maxY + outset
    // Pixel size rounds up and never drops below 1, so an empty box still gets a 1x1 image; e.g. a
    // 10.2pt-wide box plus 2pt outset is 12.2pt, which at 4 px/pt gives ceil(48.8) = 49 px.
    val width = ceil((displayedRight - displayedLeft) * PIXELS_PER_POINT).toInt().coerceAtLeast(1)
    val height = ceil((displayedBottom - displayedTop) * PIXELS_PER_POINT).toInt().coerceAtLeast(1)
    val bitmap = ImageBitmap(width, height)
    val canvas = Canvas(bitmap)
    CanvasDrawScope().draw(
      Density(1f),
      LayoutDirection.Ltr,
      canvas,
      Size(width.toFloat(), height.toFloat()),
    ) {
      // Paper fill over the whole 1pt-outset box.
      drawRect(paint.paper ?: Color.White, Offset.Zero, size)
      // The text starts inside the outset plus padding: 3pt in from the left edge (12 px) and 2pt
      // down from the top (8 px), since only half the padding is used vertically.
      translate(
        left = (outset + padding) * PIXELS_PER_POINT,
        top = (outset + padding / 2) * PIXELS_PER_POINT,
      ) {
        // The layout is in points; scale it to patch pixels.
        withTransform({ scale(PIXELS_PER_POINT, PIXELS_PER_POINT, Offset.Zero) }) {
          drawText(paint.layout, paint.ink ?: Color.Black)
        }
      }
    }
    // readPixels fills width*height ARGB values, one row after another.
    val argbPixels = IntArray(width * height)
    bitmap.readPixels(argbPixels, 0, 0, width, height)
    val origin = onPage(displayedLeft, displayedTop)
    val image = if (canvasTurn == null) {
      PdfiumWriter.PageImage(
        argbPixels = argbPixels,
        widthInPixels = width,
        heightInPixels = height,
        displayedLeftInPoints = displayedLeft,
        displayedTopInPoints = displayedTop,
        displayedRightInPoints = displayedRight,
        displayedBottomInPoints = displayedBottom,
      )
    } else {
      // Turned content: the image's x and y edges and its origin, mapped into page space.
      val across = onPage(displayedRight, displayedTop)
      // The image's y axis is taken from the left-bottom corner, so the mapped matrix keeps the
      // drawing's orientation even when the turn flips or swaps axes.
      val up = onPage(displayedLeft, displayedBottom)
      // The page-space bounds of the whole turned box give the image's axis-aligned extent; the
      // matrix below does the actual placement.
      val bounds = TranslationPageTurns.pageSpace(
        PdfRect(displayedLeft, displayedTop, displayedRight, displayedBottom),
        canvasTurn,
      )
      PdfiumWriter.PageImage(
        argbPixels = argbPixels,
        widthInPixels = width,
        heightInPixels = height,
        displayedLeftInPoints = bounds.minX,
        displayedTopInPoints = bounds.minY,
        displayedRightInPoints = bounds.maxX,
        displayedBottomInPoints = bounds.maxY,
        matrixInPoints = floatArrayOf(
          across.first - origin.first, across.second - origin.second,
          up.first - origin.first, up.second - origin.second,
          origin.first, origin.second,
        ),
      )
    }
    // Unit step along the drawing's x axis, in page space.
    val (alongX, alongY) = onPage(displayedLeft + 1f, displayedTop)
    // Text runs share the drawing's x direction, so turned lines are laid along the same axis as
    // the image; for unturned items this is (1, 0).
    val localAxisX = (alongX - origin.first) to (alongY - origin.second)
    // One engine text run per non-blank laid-out line, placed at the line's baseline.
    val layout = paint.layout
    // Line offsets index the shown text, not item.text, and are clamped to its length so a layout
    // longer than the string cannot overrun substring.
    val shown = SymbolFontMarks.shown(item.text)
    val texts = (0 until layout.lineCount).mapNotNull { line ->
      val segment = shown.substring(
        layout.getLineStart(line).coerceAtMost(shown.length),
        layout.getLineEnd(line, true).coerceAtMost(shown.length),
      ).trim()
      // Blank lines yield no engine text, but they still occupy space in the image.
      if (segment.isEmpty()) return@mapNotNull null
      val left = layout.getLineLeft(line)
      val segmentWidth = layout.getLineRight(line) - left
      // The x position matches the drawing offset (padding plus line left), but y is measured up
      // from the box bottom, minus half the padding and the baseline.
      val (textX, textY) = onPage(
        displayed.minX + padding + left,
        displayed.maxY - padding / 2 - layout.getLineBaseline(line),
      )
      PdfiumWriter.PageText(
        text = segment,
        xInPoints = textX,
        baselineFromTopInPoints = textY,
        targetFontSizeInPoints = item.fontSize,
        targetWidthInPoints = segmentWidth.coerceAtLeast(0f),
        matrixXInPoints = localAxisX.first,
        matrixYInPoints = localAxisX.second,
      )
    }
    return image to texts
  }
}
