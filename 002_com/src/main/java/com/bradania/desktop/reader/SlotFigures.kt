package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.desktop.reading.ReadingAnnotationMap
import com.bradania.zotero.pdf.ocr.OcrFigureCaptions
import com.bradania.zotero.pdf.ocr.OcrRect
import com.bradania.zotero.reading.DocumentFigureRegions
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.reading.CaptionLabel

/**
 * The figure-like captions of a slot, read either from the layout AST (figure/table
 * blocks point at their caption block through `captionBlockId`) or from OCR.
 */
object SlotFigures {
    /**
     * Returns captions in reading order, skipping any without an id or a quad on a page of 1 or
     * more; a blocks-less AST yields an empty list.
     */
    fun parse(astJson: String): List<SlotFigure> {
        val blocks = JSONObject(astJson).optJSONArray("blocks") ?: return emptyList()
        // captionId -> first drawn region (page, PDF-space rect) of the figure or
        // table block that points at it.
        val drawn = HashMap<String, Pair<Int, RectF>>()
        // Captions whose figure or table block has at least one quad; this marks them as drawn
        // floats when filtering.
        val namedCaptions = HashSet<String>()
        val drawnTables = HashSet<String>()
        val texts = ArrayList<Pair<Int, JSONObject>>()

        for (index in 0 until blocks.length()) {
            val block = blocks.getJSONObject(index)
            when (block.optString("kind")) {
                "caption" -> {
                    // Blocks without a readingOrder sort after all ordered ones.
                    texts.add(block.optInt("readingOrder", Int.MAX_VALUE) to block)
                    continue
                }
                "figure", "table" -> {}
                else -> continue
            }
            // A figure or table with no caption link contributes nothing.
            val captionId = block.optString("captionBlockId").ifEmpty { continue }
            if ((block.optJSONArray("quads")?.length() ?: 0) > 0) namedCaptions.add(captionId)
            firstPage(block)?.let {
                // When several blocks point at one caption, the first one listed with a usable
                // region wins.
                drawn.putIfAbsent(captionId, it)
                if (block.optString("kind") == "table") drawnTables.add(captionId)
            }
        }

        // Only captions of floats are kept.
        texts.removeAll {
            !DocumentFigureRegions.isFloatCaption(
                "caption",
                it.second.optString("text"),
                namedCaptions.contains(it.second.optString("id")),
            )
        }

        return texts.sortedBy { it.first }.mapNotNull { (_, block) ->
            val captionId = block.optString("id").ifEmpty { return@mapNotNull null }
            val (captionPage, caption) = firstPage(block) ?: return@mapNotNull null
            val text = block.optString("text").trim()
            val anchor = drawn[captionId]
            // A drawn figure moves the entry to the figure's page, even when the caption sits on
            // another page.
            val page = anchor?.first ?: captionPage
            // The caption's extent on the page the figure is drawn on.
            val captionOnPage = if (page == captionPage) caption else unionOn(block, page)
            // If clearing the caption leaves nothing, the whole drawn region is kept.
            val cropped = anchor?.second?.let { drawnRegion ->
                captionOnPage?.let { ReadingAnnotationMap.clearOfCaption(drawnRegion, it) ?: drawnRegion }
                    ?: drawnRegion
            }
            // A caption counts as a table when a table block points at it or its own text reads as
            // a table label.
            val isTable = captionId in drawnTables ||
                CaptionLabel.fromCaptionText(text) == CaptionLabel.TABLE
            SlotFigure(
                id = captionId,
                label = label(text),
                caption = text,
                pageIndex = page,
                region = cropped,
                top = (cropped ?: captionOnPage)?.let { maxOf(it.top, it.bottom) },
                isTable = isTable,
                captionArea = captionOnPage,
            )
        }
    }

    private val LABEL = Regex(
        """^(?:""" +
            """(?i:fig(?:ure)?\.?|table|tab\.|algorithm|alg\.)\s*(?:S?[0-9]+[A-Za-z]?|[IVXLCDM]+\b)""" +
            """|(?:図|图|圖|表)[\s\u3000]*[0-9０-９]+""" +
            """|(?:شكل|الشكل|جدول|الجدول|איור|תרשים|טבלה)\s*[0-9٠-٩۰-۹]+""" +
            """)""",
    )

    /** The lead label of a caption; without a recognised label, its first [FALLBACK_CHARS] characters. */
    fun label(caption: String): String? {
        val text = caption.trim()
        if (text.isEmpty()) return null
        // A list label takes precedence over the figure pattern.
        CaptionLabel.listLabel(text)?.let { return it }
        LABEL.find(text)?.value?.let { return it.trim() }
        // For example, a 40-character caption with no label gives its first 24 characters,
        // trimmed.
        return text.take(FALLBACK_CHARS).trim()
    }

    /** How much of a caption serves as its label when no label pattern matches. */
    private const val FALLBACK_CHARS = 24

    /** A figure caption found by OCR ([OcrFigureCaptions]). */
    internal fun recognized(caption: OcrFigureCaptions.Recognized): SlotFigure {
        // The caption strip is the union of its line rects.
        val stripRect = caption.lineRects.reduceOrNull { a, b ->
            OcrRect(
                minOf(a.minX, b.minX), minOf(a.minY, b.minY),
                maxOf(a.maxX, b.maxX), maxOf(a.maxY, b.maxY),
            )
        }?.pageRect()
        val region = caption.region?.pageRect()
        return SlotFigure(
            id = caption.id,
            label = label(caption.text),
            caption = caption.text,
            pageIndex = caption.pageIndex,
            region = region,
            top = (region ?: stripRect)?.let { maxOf(it.top, it.bottom) },
            isTable = caption.kind == CaptionLabel.TABLE,
            captionArea = stripRect,
        )
    }

    /** An OCR box as a [RectF] whose top is the box's max Y and whose bottom is its min Y. */
    private fun OcrRect.pageRect() = RectF(
        minX.toFloat(), maxY.toFloat(),
        maxX.toFloat(), minY.toFloat(),
    )

    /** The page of the block's first quad, with the union of its quads on that page. */
    private fun firstPage(block: JSONObject): Pair<Int, RectF>? {
        val quads = block.optJSONArray("quads") ?: return null
        val first = quads.optJSONObject(0) ?: return null
        // Quad pages are 1-based; a missing or non-positive page means no region, and the result
        // is 0-based.
        val page = first.optInt("page", 0).takeIf { it > 0 } ?: return null
        return unionOn(block, page - 1)?.let { page - 1 to it }
    }

    /** The union of a block's quads on one page, or null when none lies on it. */
    private fun unionOn(block: JSONObject, pageIndex: Int): RectF? {
        val quads = block.optJSONArray("quads") ?: return null
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var top = -Float.MAX_VALUE
        // Starts inverted so the first quad sets every edge; top takes the max y and bottom the
        // min y, matching PDF space.
        var bottom = Float.MAX_VALUE
        var any = false
        for (i in 0 until quads.length()) {
            val quad = quads.getJSONObject(i)
            if (quad.optInt("page", 0) - 1 != pageIndex) continue
            val topLeft = quad.getJSONObject("top_left")
            val bottomRight = quad.getJSONObject("bottom_right")
            val xs = floatArrayOf(topLeft.getDouble("x").toFloat(), bottomRight.getDouble("x").toFloat())
            // Corners may come in either order, so min and max are taken on each axis.
            val ys = floatArrayOf(topLeft.getDouble("y").toFloat(), bottomRight.getDouble("y").toFloat())
            left = minOf(left, xs.min())
            right = maxOf(right, xs.max())
            bottom = minOf(bottom, ys.min())
            top = maxOf(top, ys.max())
            any = true
        }
        return if (any) RectF(left, top, right, bottom) else null
    }
}
