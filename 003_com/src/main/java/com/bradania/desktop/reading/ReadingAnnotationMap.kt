package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.ui.geometry.Rect
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.reading.SourceBlock
import kotlin.math.abs

/**
 * Places a document's annotations in the Reading view: inline ranges in text items, area marks
 * on crops, and owning items for sticky notes. Pure geometry over the parsed [SourceBlock]s and
 * the stored annotations — no rendering here.
 */
object ReadingAnnotationMap {

    /**
     * The inline adornment range for every non-sticky annotation that maps into an [item]'s text
     * through `SourceBlock.textRange`. Ranges are clamped to [item]'s text.
     */
    internal fun inlineMarkups(
        item: ReadingItem,
        source: SourceBlock?,
        annotations: List<StoredHighlight>,
    ): List<InlineMarkup> {
        // A null text length counts as 0, so every range clamps to empty and nothing is drawn.
        if (source == null || !ReadingText.isText(item) || annotations.isEmpty()) return emptyList()
        val length = item.text?.length ?: 0
        return annotations
            .filter { it.kind != "sticky_note" }
            .mapNotNull { stored ->
                // A span with no range in this block is not drawn in the text.
                val range = source.textRange(stored) ?: return@mapNotNull null
                val lo = range.first.coerceIn(0, length)
                // range.last is inclusive, so +1 gives an exclusive end. Clamping to lo keeps hi
                // >= lo even when the range runs past the text.
                val hi = (range.last + 1).coerceIn(lo, length)
                // An empty range, from a span wholly outside the text or clamped to nothing, is
                // dropped.
                if (lo >= hi) null
                else InlineMarkup(stored.id, stored.kind, stored.colorArgb, lo, hi)
            }
            .groupBy { it.id }
            // One adornment per annotation: the spans of one id merge into a single range.
            .map { (_, markups) -> markups.reduce { a, b -> a.copy(start = minOf(a.start, b.start), end = maxOf(a.end, b.end)) } }
    }

    /** The last adornment whose range contains [offset], if any. */
    internal fun markupAt(markups: List<InlineMarkup>, offset: Int): InlineMarkup? =
        markups.lastOrNull { offset in it.start until it.end }

    /**
     * The rectangle covering every line of [source] on [pageIndex], in PDF points — what the crop
     * of a text-only region spans.
     */
    fun blockRect(source: SourceBlock, pageIndex: Int): RectF? {
        val lines = source.lines.filter { it.pageIndex == pageIndex }
        if (lines.isEmpty()) return null
        // RectF here holds PDF points with y up: top is the largest y and bottom the smallest,
        // whatever edge order the line rects use.
        return RectF(
            lines.minOf { minOf(it.rect.left, it.rect.right) },
            lines.maxOf { maxOf(it.rect.top, it.rect.bottom) },
            lines.maxOf { maxOf(it.rect.left, it.rect.right) },
            lines.minOf { minOf(it.rect.top, it.rect.bottom) },
        )
    }

    /**
     * The region of the page an [item] is drawn from, as a zero-based page index and a rectangle
     * in PDF points: a figure/table's graphic cleared of its caption, everything else the extent
     * of its own text lines.
     */
    fun cropRegion(item: ReadingItem, sources: Map<String, SourceBlock>): Pair<Int, RectF>? {
        // sourcePage is one-based and must be set; a null throws here.
        val page = item.sourcePage!! - 1
        if (item.type == "figure" || item.type == "table") {
            val captionId = item.captionBlockId ?: item.sourceBlockId
            val regionId = "$captionId/figure"
            val region = sources[regionId]
            if (region != null) {
                // The figure region may sit on a different page from the item's own page; its
                // first line decides, and the item page is used when it has no lines.
                val sourcePage = region.lines.firstOrNull()?.pageIndex ?: page
                val rect = blockRect(region, sourcePage)
                if (rect != null) {
                    // The caption is only cleared when it has lines on the figure's page;
                    // otherwise the whole region is returned.
                    return sourcePage to (sources[captionId]?.let { blockRect(it, sourcePage) }?.let { clearOfCaption(rect, it) } ?: rect)
                }
            }
        }
        // Also reached when a figure or table has no "/figure" region or no lines for it, so it
        // falls back to its own text extent.
        val source = sources[item.sourceBlockId] ?: return null
        return page to (blockRect(source, page) ?: return null)
    }

    /**
     * [region], with its lower or upper edge moved clear of [caption] when the caption overlaps
     * it horizontally and reaches across that edge; left whole if the shrunk region would be too
     * short.
     */
    fun clearOfCaption(region: RectF, caption: RectF): RectF {
        val regionMid = (region.top + region.bottom) / 2f
        val captionMid = (caption.top + caption.bottom) / 2f
        val overlap = minOf(region.right, caption.right) > maxOf(region.left, caption.left)
        if (!overlap) return region
        return when {
            // PDF y grows upward, so a smaller midpoint means the caption sits below. Example:
            // region 500..300 and caption 310..280 give 310 + 5 = 315 > 300, and 500 - 315 = 185 >
            // 8, so the bottom moves up to 315.
            captionMid < regionMid && caption.top + CROP_MARGIN > region.bottom ->
                if (region.top - (caption.top + CROP_MARGIN) > 8f)
                    RectF(region.left, region.top, region.right, caption.top + CROP_MARGIN)
                else region
            // This is the mirror case: the caption sits above, and the top edge drops to the
            // caption's bottom less the margin.
            captionMid > regionMid && caption.bottom - CROP_MARGIN < region.top ->
                if ((caption.bottom - CROP_MARGIN) - region.bottom > 8f)
                    RectF(region.left, caption.bottom - CROP_MARGIN, region.right, region.bottom)
                else region
            else -> region
        }
    }

    /**
     * The owning item of each sticky note, as indexes into [items]: among the regions on the
     * note's page whose vertical band (widened by [STICKY_TOLERANCE]) holds the note's centre, a
     * region containing it wins, otherwise the nearest one. A note in no band gets no owner.
     */
    fun stickyOwners(
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
        annotations: List<StoredHighlight>,
    ): Map<Int, List<StoredHighlight>> {
        // An annotation can carry several rows for one id; each note is placed once.
        val notes = annotations.filter { it.kind == "sticky_note" }.distinctBy { it.id }
        // The map keys are item indexes, and only items that own at least one note appear.
        if (notes.isEmpty()) return emptyMap()
        val result = HashMap<Int, MutableList<StoredHighlight>>()
        for (note in notes) {
            // The note's point is the centre of its first rect; a note with no rects is skipped.
            val point = note.pageRects.firstOrNull()?.let { ((it.left + it.right) / 2f) to ((it.top + it.bottom) / 2f) } ?: continue
            val (x, y) = point
            var bestIndex = -1
            var bestDistance = Float.MAX_VALUE
            for ((index, item) in items.withIndex()) {
                // Items with no region on the note's page never compete.
                val region = regionOf(item, sources, note.pageIndex) ?: continue
                // Only regions whose vertical band, widened by the tolerance, holds the note.
                if (y > region.top + STICKY_TOLERANCE || y < region.bottom - STICKY_TOLERANCE) continue
                // Inside a region costs nothing; otherwise the distance, vertical weighted fourfold.
                val inside = x >= region.left && x <= region.right && y <= region.top && y >= region.bottom
                val distance = if (inside) 0f else {
                    val dx = if (x < region.left) region.left - x else if (x > region.right) x - region.right else 0f
                    val dy = if (y > region.top) y - region.top else if (y < region.bottom) region.bottom - y else 0f
                    // The 1f floor keeps any outside region behind one that contains the note.
                    // Example: dx 3 and dy 2 give 1 + 3 + 8 = 12.
                    1f + dx + dy * 4f
                }
                // The strict < keeps the earliest item on a tie, so two items at equal distance
                // resolve to the lower index.
                if (distance < bestDistance) { bestDistance = distance; bestIndex = index }
            }
            if (bestIndex >= 0) result.getOrPut(bestIndex) { mutableListOf() }.add(note)
        }
        return result
    }

    /**
     * Figures, tables and equations go through cropRegion. An equation therefore never gets the
     * figure branch there and uses its own text extent.
     */
    private fun regionOf(item: ReadingItem, sources: Map<String, SourceBlock>, pageIndex: Int): RectF? {
        // A figure-like item uses its crop region, and only on the crop's own page.
        if (item.type == "figure" || item.type == "table" || item.type == "equation") {
            val (page, rect) = cropRegion(item, sources) ?: return null
            return if (page == pageIndex) rect else null
        }
        val source = sources[item.sourceBlockId] ?: return null
        // A text item's region is the bounding rectangle of its lines on that page.
        return blockRect(source, pageIndex)
    }

    /**
     * Area marks on a crop: the highlights without text or comment on [pageIndex], intersected
     * with [region] and expressed in region-relative fractions. Returns an empty list when
     * [region] has no area.
     */
    internal fun areaMarks(
        pageIndex: Int,
        region: RectF,
        annotations: List<StoredHighlight>,
    ): List<AreaMark> {
        val width = region.right - region.left
        // Height is top minus bottom because y grows upward.
        val height = region.top - region.bottom
        if (width <= 0f || height <= 0f) return emptyList()
        // Fractions are measured from the region's top-left going down. Example: region top 700,
        // height 100, and a mark top of 680 give 0.2.
        return annotations
            .filter { it.kind == "highlight" && it.text == null && it.comment == null && it.pageIndex == pageIndex }
            .flatMap { stored ->
                stored.pageRects.mapNotNull { rect ->
                    val left = maxOf(minOf(rect.left, rect.right), region.left)
                    val right = minOf(maxOf(rect.left, rect.right), region.right)
                    val top = minOf(maxOf(rect.top, rect.bottom), region.top)
                    val bottom = maxOf(minOf(rect.top, rect.bottom), region.bottom)
                    // A rect wholly outside the region, or touching only its edge, yields no mark.
                    if (right - left <= 0f || top - bottom <= 0f) null
                    else AreaMark(
                        stored.id,
                        stored.colorArgb,
                        Rect(
                            left = (left - region.left) / width,
                            top = (region.top - top) / height,
                            right = (right - region.left) / width,
                            bottom = (region.top - bottom) / height,
                        ),
                    )
                }
            }
    }

    /** Rects equal within [tolerance] on every edge. */
    fun sameRect(a: RectF, b: RectF, tolerance: Float = 0.01f): Boolean =
        abs(a.left - b.left) <= tolerance && abs(a.top - b.top) <= tolerance &&
            abs(a.right - b.right) <= tolerance && abs(a.bottom - b.bottom) <= tolerance

    /** Slack, in PDF points, between a moved crop edge and the caption it clears. */
    const val CROP_MARGIN = 5f

    /** How far outside a region's vertical band a sticky's point may sit and still be that region's note. */
    const val STICKY_TOLERANCE = 12f
}
