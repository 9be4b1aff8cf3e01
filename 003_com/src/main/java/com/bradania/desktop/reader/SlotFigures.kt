package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.desktop.reading.ReadingAnnotationMap
import com.bradania.mendeley.reading.CaptionLabel
import org.json.JSONObject

object SlotFigures {

    private const val FALLBACK_CHARS = 24

    /**
     * Pull every slot's figure info out of the paper AST. A *slot* is a caption block carrying a
     * page-located quad; its region is the figure/table block that names it as its caption.
     * Returned in the AST's reading order.
     */
    fun parse(astJson: String): List<SlotFigure> {
        val blocks = JSONObject(astJson).optJSONArray("blocks") ?: return emptyList()
        val images = HashMap<String, Pair<Int, RectF>>() // captionBlockId -> (page, region)
        // Captions attached to a table block.
        val tableCaptions = HashSet<String>()
        val caps = ArrayList<Pair<Int, JSONObject>>() // (readingOrder, block)
        for (i in 0 until blocks.length()) {
            val b = blocks.getJSONObject(i)
            when (b.optString("kind")) {
                "caption" -> caps.add(b.optInt("readingOrder", Int.MAX_VALUE) to b)
                "figure", "table" -> {
                    val cid = b.optString("captionBlockId").takeIf { it.isNotEmpty() } ?: continue
                    val r = firstPage(b) ?: continue
                    // When several figure or table blocks name the same caption, the first one in
                    // block order keeps it.
                    images.putIfAbsent(cid, r)
                    if (b.optString("kind") == "table") tableCaptions.add(cid)
                }
            }
        }
        // sortedBy is stable, so captions with equal readingOrder keep their block order.
        return caps.sortedBy { it.first }.mapNotNull { (_, cap) ->
            val id = cap.optString("id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val c = firstPage(cap) ?: return@mapNotNull null // located figures only — no page to find
            val caption = cap.optString("text").trim()
            val im = images[id]
            val page = im?.first ?: c.first
            // A caption that spans pages is re-measured on the region's page, and gives null if it
            // has no quad there.
            val cbox = if (page == c.first) c.second else unionOn(cap, page)
            // The visual region is the figure block's rect with the caption's rect clipped out
            // (ReadingAnnotationMap.clearOfCaption); falls back to the raw rect.
            val region = im?.let { (_, r) ->
                if (cbox != null) ReadingAnnotationMap.clearOfCaption(r, cbox) ?: r else r
            }
            SlotFigure(
                id = id,
                label = label(caption),
                caption = caption,
                pageIndex = page,
                region = region,
                top = (region ?: cbox)?.let { maxOf(it.top, it.bottom) },
                isTable = id in tableCaptions || CaptionLabel.fromCaptionText(caption) == CaptionLabel.TABLE,
                captionArea = cbox,
            )
        }
    }

    /**
     * A compact display label for a caption: [CaptionLabel]'s list label if it has one, else the
     * matched label prefix, else the caption's first characters. Null for a blank caption.
     */
    fun label(caption: String): String? {
        val c = caption.trim()
        if (c.isEmpty()) return null
        CaptionLabel.listLabel(c)?.let { return it }
        // Blank captions have already returned, so the fallback always gives up to 24 non-empty
        // characters.
        return LABEL.find(c)?.value?.trim() ?: c.take(FALLBACK_CHARS).trim()
    }

    // The caption's label shape: English figure/table/algorithm words, CJK 図/图/圖/表 numerals,
    // Arabic/Hebrew figure/table words with numerals. Captions that don't match fall back to the
    // caption's head.
    private val LABEL = Regex(
        "^(?:" +
            "(?i:fig(?:ure)?\\.?|table|tab\\.|algorithm|alg\\.)" + // en figure/table/algorithm
            "\\s*(?:S?[0-9]+[A-Za-z]?|[IVXLCDM]+\\b)" +
            "|[\u56F3\u56FE\u5716\u8868][\\s\u3000]*[0-9\uFF10-\uFF19]+" + // CJK 図 12 / 表1 (full-width ok)
            "|(?:\u0634\u0643\u0644|\u0627\u0644\u0634\u0643\u0644|\u062c\u062f\u0648\u0644|\u0627\u0644\u062c\u062f\u0648\u0644|\u05d0\u05d9\u05d5\u05e8|\u05ea\u05e8\u05e9\u05d9\u05dd|\u05d8\u05d1\u05dc\u05d4)" + // ar/he: شكل جدول / איור תרשים טבלה
            "\\s*[0-9\u0660-\u0669\u06F0-\u06F9]+" +
        ")",
    )

    // The 0-based page of the block's first quad, with the union of the block's quads on that page.
    private fun firstPage(block: JSONObject): Pair<Int, RectF>? {
        val quads = block.optJSONArray("quads") ?: return null
        val first = quads.optJSONObject(0) ?: return null
        // A missing or non-positive page leaves the block unlocated, and the caller drops it.
        val page = first.optInt("page", 0).takeIf { it > 0 } ?: return null
        val r = unionOn(block, page - 1) ?: return null
        return (page - 1) to r
    }

    private fun unionOn(block: JSONObject, pageIndex: Int): RectF? {
        val quads = block.optJSONArray("quads") ?: return null
        // Starts inverted so any real coordinate replaces it; y grows upward here, so top keeps
        // the larger y and bottom the smaller.
        var left = Float.MAX_VALUE; var right = -Float.MAX_VALUE
        var top = -Float.MAX_VALUE; var bottom = Float.MAX_VALUE
        var found = false
        for (i in 0 until quads.length()) {
            val q = quads.getJSONObject(i)
            // Quad pages are 1-based; a quad with no page reads as 0 and lands on index -1, so it
            // never matches a real page.
            if (q.optInt("page", 0) - 1 != pageIndex) continue
            val l = q.getJSONObject("top_left"); val r = q.getJSONObject("bottom_right")
            val xs = floatArrayOf(l.getDouble("x").toFloat(), r.getDouble("x").toFloat())
            val ys = floatArrayOf(l.getDouble("y").toFloat(), r.getDouble("y").toFloat())
            // Each quad gives exactly two values per axis, so min and max are never null here.
            left = minOf(left, xs.min()!!); right = maxOf(right, xs.max()!!)
            bottom = minOf(bottom, ys.min()!!); top = maxOf(top, ys.max()!!)
            found = true
        }
        return if (found) RectF(left, top, right, bottom) else null
    }
}
