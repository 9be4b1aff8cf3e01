package com.bradania.desktop.reading

import android.graphics.RectF
import android.util.Size
import androidx.compose.ui.geometry.Rect
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.AreaHighlightEdit
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.SourceBlock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Places saved annotations on the reading surface: the source-position markup
 * painted inside paragraphs, and the badges pinned to figures, tables, equations,
 * and page images.
 *
 * It is pure and stateless, so the screen recomputes it from what is already
 * loaded; every rectangle here is PDF point space with a bottom-left origin,
 * matching [SourceLine.box].
 */
object ReadingAnnotationMap {

    /** Points above or below a region within which a badge point may still attach to it. */
    const val STICKY_TOLERANCE = 12f

    // ---- inline text markup ----

    /**
     * Every markup annotation that maps into [source]'s paragraph, as one span
     * per annotation id in plain-text code-unit offsets. [markupAt] hit tests
     * the result.
     */
    internal fun inlineMarkups(
        item: ReadingItem,
        source: SourceBlock?,
        annotations: List<StoredHighlight>,
    ): List<InlineMarkup> {
        // Non-text units, a missing source or no annotations all give no markup.
        if (source == null || !ReadingText.isText(item) || annotations.isEmpty()) return emptyList()
        val text = item.text ?: ""
        val length = text.length

        // Rows sharing an id fold into one span that covers all of them.
        val byId = LinkedHashMap<String, InlineMarkup>()
        for (annotation in annotations) {
            if (!AnnotationKind.isTextMarkup(annotation.kind)) continue
            // The selected glyphs win over the geometric lookup when they were stored.
            val characters = annotation.glyphCharacters
            val range = if (characters != null) {
                source.characterRange(annotation.pageIndex, characters)
            } else {
                source.textRange(annotation)
            } ?: continue
            val start = range.first.coerceIn(0, length)
            // The range is inclusive, so adding 1 makes the end exclusive. Coercing the end to
            // start means a range past the text becomes empty instead of inverted.
            val end = (range.last + 1).coerceIn(start, length)
            if (start < end) {
                val previous = byId[annotation.id]
                // Rows sharing an id merge into their outer bounds, so any text between separate
                // rows is covered too.
                byId[annotation.id] = previous?.copy(
                    start = min(previous.start, start),
                    end = max(previous.end, end),
                ) ?: InlineMarkup(annotation.id, annotation.kind, annotation.colorArgb, start, end)
            }
        }
        // The map keeps first-seen order, so markupAt's lastOrNull favours annotations whose id
        // appeared later.
        return byId.values.toList()
    }

    /**
     * The markup under a tap. A tap on an unmarked glyph misses rather than
     * snapping to the nearest mark. Prefers the last one for stacked annotations.
     */
    internal fun markupAt(markups: List<InlineMarkup>, offset: Int): InlineMarkup? =
        markups.lastOrNull { offset in it.start until it.end }

    // ---- figure and table badges ----

    /**
     * The page rectangle a [SourceBlock] covers: the union of its lines on the
     * page it sits on.
     */
    fun blockRect(source: SourceBlock, pageIndex: Int): RectF? {
        val lines = source.lines.filter { it.pageIndex == pageIndex }
        if (lines.isEmpty()) return null
        val left = lines.minOf { it.box.minX }.toFloat()
        // In bottom-left space the top is the largest y and the bottom the smallest, so these
        // rectangles have top > bottom.
        val top = lines.maxOf { it.box.maxY }.toFloat()
        val right = lines.maxOf { it.box.maxX }.toFloat()
        val bottom = lines.minOf { it.box.minY }.toFloat()
        return RectF(left, top, right, bottom)
    }

    /**
     * A page-image unit is anchored to its whole page, so the badge sits over
     * the page rectangle rather than a measured crop of what is drawn there.
     */
    fun pageRegion(item: ReadingItem, pageSizes: List<Size>): Pair<Int, RectF>? {
        if (!item.isPageImage()) return null
        // sourcePage is one-based; pageSizes is zero-based.
        val pageIndex = item.sourcePage - 1
        val size = pageSizes.getOrNull(pageIndex) ?: return null
        // The rectangle spans the whole page, with the top at its height and the bottom at 0.
        return pageIndex to RectF(0f, size.height.toFloat(), size.width.toFloat(), 0f)
    }

    /**
     * The page rectangle of the block a unit belongs to.
     *
     * For a figure or table, prefers the body behind its caption
     * (`<block>/figure`), with the caption cut away where the body overlaps it.
     * Otherwise the unit's own source block is measured.
     */
    fun cropRegion(item: ReadingItem, sources: Map<String, SourceBlock>): Pair<Int, RectF>? {
        val page = item.sourcePage - 1
        if (item.type == "figure" || item.type == "table") {
            // Without a caption id, the unit's own block id names the caption.
            val captionBlock = item.captionBlockId ?: item.sourceBlockId
            val body = sources["$captionBlock/figure"]
            if (body != null) {
                // The body may lie on a different page than the unit. The item's page is used only
                // when the body has no lines.
                val pageIndex = body.lines.firstOrNull()?.pageIndex ?: page
                val bodyRect = blockRect(body, pageIndex)
                if (bodyRect != null) {
                    val captionRect = sources[captionBlock]
                        ?.let { blockRect(it, pageIndex) }
                    // The caption is measured on the body's page, so a caption on another page
                    // yields null and leaves the body uncut.
                    val rect = if (captionRect != null) clearOfCaption(bodyRect, captionRect) else bodyRect
                    return pageIndex to rect
                }
            }
        }

        // This fallback is also used when a figure or table has no body block or its body has no
        // lines on its page.
        val source = sources[item.sourceBlockId] ?: return null
        return blockRect(source, page)?.let { page to it }
    }

    /**
     * Cuts [region] down where it reaches into the [caption] above or below it,
     * as long as more than 8 points of it remain.
     */
    fun clearOfCaption(region: RectF, caption: RectF): RectF {
        val regionMid = (region.top + region.bottom) / 2f
        val captionMid = (caption.top + caption.bottom) / 2f
        val overlapsHorizontally =
            min(region.right, caption.right) > max(region.left, caption.left)
        if (!overlapsHorizontally) return region

        // With a bottom-left origin, a caption whose middle is lower than the region's middle sits
        // below it. The body then keeps only what is above caption.top + CROP_MARGIN. For example,
        // a region spanning 300 to 500 with a caption top at 320 becomes 325 to 500.
        return if (captionMid < regionMid && caption.top + CROP_MARGIN > region.bottom) {
            val bottom = caption.top + CROP_MARGIN
            // A cut that would leave 8 points or less is dropped, and the uncut region is used.
            if (region.top - bottom > 8f) RectF(region.left, region.top, region.right, bottom) else region
        } else if (captionMid > regionMid && caption.bottom - CROP_MARGIN < region.top) {
            val top = caption.bottom - CROP_MARGIN
            if (top - region.bottom > 8f) RectF(region.left, top, region.right, region.bottom) else region
        } else {
            region
        }
    }

    /** Points kept between a cut and the caption. */
    const val CROP_MARGIN = 5f

    /**
     * Assigns sticky notes, text and image annotations to the unit whose region
     * lies closest to the centre of their first rectangle. A point inside a
     * region costs nothing; outside it, vertical distance weighs four times the
     * horizontal one.
     */
    fun badgeOwners(
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
        annotations: List<StoredHighlight>,
    ): Map<Int, List<StoredHighlight>> {
        val badged = annotations.filter { it.kind in BADGE_KINDS }
            .distinctBy { it.id }
            .sortedBy { BADGE_KINDS.indexOf(it.kind) }
        if (badged.isEmpty()) return emptyMap()

        val owners = HashMap<Int, MutableList<StoredHighlight>>()
        for (annotation in badged) {
            val rect = annotation.pageRects.firstOrNull() ?: continue
            val pointX = (rect.left + rect.right) / 2f
            val pointY = (rect.top + rect.bottom) / 2f

            var winner = -1
            var bestDistance = Float.MAX_VALUE
            for ((index, item) in items.withIndex()) {
                val region = regionOf(item, sources, annotation.pageIndex) ?: continue
                // Only regions within the tolerance of the point's height compete.
                if (pointY > region.top + STICKY_TOLERANCE || pointY < region.bottom - STICKY_TOLERANCE) continue
                val insideX = pointX >= region.left && pointX <= region.right
                val insideY = pointY <= region.top && pointY >= region.bottom
                val dx = when {
                    pointX < region.left -> region.left - pointX
                    pointX > region.right -> pointX - region.right
                    else -> 0f
                }
                val dy = when {
                    pointY > region.top -> pointY - region.top
                    pointY < region.bottom -> region.bottom - pointY
                    else -> 0f
                }
                // The 1f keeps any outside point ranking behind a region that contains it, even at
                // a tiny distance. For example, dx = 3 and dy = 2 cost 1 + 3 + 8 = 12.
                val distance = if (insideX && insideY) 0f else 1f + dx + dy * 4f
                // The strict comparison means a tie keeps the earlier item.
                if (distance < bestDistance) {
                    bestDistance = distance
                    winner = index
                }
            }
            // An annotation near no region, or with no rectangles, gets no owner and is left out
            // of the map.
            if (winner >= 0) owners.getOrPut(winner) { mutableListOf() }.add(annotation)
        }
        return owners
    }

    val BADGE_KINDS = listOf(
        "sticky_note",
        "text",
        "image",
    )

    /** The region a unit badges over on [pageIndex]: the crop of a figure, table
     *  or equation, otherwise its source block. */
    private fun regionOf(
        item: ReadingItem,
        sources: Map<String, SourceBlock>,
        pageIndex: Int,
    ): RectF? {
        if (item.type == "figure" || item.type == "table" || item.type == "equation") {
            // A crop on a different page from the annotation does not compete.
            val (page, rect) = cropRegion(item, sources) ?: return null
            return if (page == pageIndex) rect else null
        }
        return sources[item.sourceBlockId]?.let { blockRect(it, pageIndex) }
    }

    /** The string key naming an annotation kind. */
    fun kindLabelKey(kind: String): String = when (kind) {
        "underline" -> "reading.annotation.underline"
        "sticky_note" -> "reading.annotation.note"
        "text" -> "reader.tool.text"
        "image" -> "reader.tool.image"
        else -> "reading.annotation.highlight"
    }

    /**
     * The text shown for a badge: an image's comment, otherwise the displayed
     * text, or null when blank.
     */
    fun badgeTip(row: StoredHighlight): String? =
        (if (row.kind == "image") row.comment else row.displayText)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    // ---- region preservation ----

    /**
     * The resizable area annotations on [pageIndex] clipped to [region], as
     * fractions of it measured from its top-left corner ([AreaMark]).
     */
    internal fun areaMarks(
        pageIndex: Int,
        region: RectF,
        annotations: List<StoredHighlight>,
    ): List<AreaMark> {
        val width = region.right - region.left
        val height = region.top - region.bottom
        // A region with no width or height would divide by zero below.
        if (width <= 0f || height <= 0f) return emptyList()

        return annotations
            .filter {
                it.pageIndex == pageIndex &&
                    AreaHighlightEdit.isResizableArea(it.kind, it.pageRects, it.text)
            }
            .flatMap { annotation ->
                annotation.pageRects.mapNotNull { rect ->
                    val left = max(min(rect.left, rect.right), region.left)
                    // The min and max calls normalise rectangles stored with swapped edges before
                    // clipping them to the region.
                    val right = min(max(rect.left, rect.right), region.right)
                    val top = min(max(rect.top, rect.bottom), region.top)
                    val bottom = max(min(rect.top, rect.bottom), region.bottom)
                    // Rectangles that lie outside the region, or only touch it, produce no mark.
                    if (right - left <= 0f || top - bottom <= 0f) return@mapNotNull null
                    // Bounds are fractions with y flipped so that 0 is the region's top. For
                    // example, with a region spanning 100 to 300, a clipped top of 250 gives (300
                    // - 250) / 200 = 0.25.
                    AreaMark(
                        id = annotation.id,
                        colorArgb = annotation.colorArgb,
                        unit = Rect(
                            left = (left - region.left) / width,
                            top = (region.top - top) / height,
                            right = (right - region.left) / width,
                            bottom = (region.top - bottom) / height,
                        ),
                    )
                }
            }
    }

    /** Two rectangles describing the same region within [tolerance] points. */
    fun sameRect(a: RectF, b: RectF, tolerance: Float = 0.01f): Boolean =
        abs(a.left - b.left) <= tolerance && abs(a.top - b.top) <= tolerance &&
            abs(a.right - b.right) <= tolerance && abs(a.bottom - b.bottom) <= tolerance
}
