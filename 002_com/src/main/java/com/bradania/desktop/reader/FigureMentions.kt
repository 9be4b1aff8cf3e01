/*
 * Turns an AST JSON document into per-page figure and table citation links. parse first indexes
 * every block by id and maps each caption id to the figure or table block that names it. It then
 * resolves each citation mention to its caption block, takes the link target from parseUnion, and
 * groups the results by zero-based page index. A missing blocks or citationMentions array yields
 * an empty map.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.reading.citation.CitationAst
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extracts figure-mention hyperlinks from an AST JSON, grouped by the page they appear on.
 */
object FigureMentions {

    fun parse(astJson: String): Map<Int, List<FigureMention>> {
        val root = JSONObject(astJson)
        val blocks = root.optJSONArray("blocks") ?: return emptyMap()

        // A later block with a repeated id replaces the earlier one in both maps.
        val byId = HashMap<String, JSONObject>()
        val regionByCaption = HashMap<String, JSONObject>()
        for (i in 0 until blocks.length()) {
            val b = blocks.getJSONObject(i)
            byId[b.optString("id")] = b
            val kind = b.optString("kind")
            // Link highlight: prefer the visual region (figure/table), fall back to the caption.
            if ((kind == "figure" || kind == "table") && b.has("captionBlockId")) {
                regionByCaption[b.getString("captionBlockId")] = b
            }
        }

        val mentions = root.optJSONArray("citationMentions") ?: return emptyMap()
        val out = HashMap<Int, MutableList<FigureMention>>()
        for (i in 0 until mentions.length()) {
            val m = mentions.getJSONObject(i)
            val targetId = m.optString("targetBlockId")
            // Mentions whose targetBlockId matches no block are dropped.
            val caption = byId[targetId] ?: continue
            // The figure or table region wins over the caption's own quads. For example, a figure
            // with captionBlockId c1 is used for a mention that targets c1.
            val region = regionByCaption[targetId] ?: caption
            val target = parseUnion(region) ?: continue
            val q = m.getJSONObject("quad")
            val tl = q.getJSONObject("top_left")
            val br = q.getJSONObject("bottom_right")
            // Quad pages are one-based, so page 1 becomes index 0.
            val pageIndex = q.getInt("page") - 1
            out.getOrPut(pageIndex) { ArrayList() } += FigureMention(
                pageIndex = pageIndex,
                rect = RectF(
                    tl.getDouble("x").toFloat(),
                    tl.getDouble("y").toFloat(),
                    br.getDouble("x").toFloat(),
                    br.getDouble("y").toFloat(),
                ),
                label = m.optString("label"),
                targetPage = target.first,
                targetRegion = target.second,
                caption = caption.optString("text").takeIf { it.isNotEmpty() },
                captionId = targetId,
                kind = CitationAst.kindOf(m, caption.optString("kind")),
            )
        }
        return out
    }

    // Union of a block's quads on its first page, as a bottom-left-origin rect.
    private fun parseUnion(b: JSONObject): Pair<Int, RectF>? {
        val quads = b.optJSONArray("quads") ?: return null
        if (quads.length() == 0) return null
        // Only quads on the first quad's page count toward the union.
        val page = quads.getJSONObject(0).getInt("page")
        var union: RectF? = null
        for (i in 0 until quads.length()) {
            val q = quads.getJSONObject(i)
            if (q.getInt("page") != page) continue
            val tl = q.getJSONObject("top_left")
            val br = q.getJSONObject("bottom_right")
            // The y values are placed so that top is numerically below bottom, which gives
            // RectF.union an ordered rect to grow. For example, tl (10, 700) and br (100, 680)
            // give (10, 680, 100, 700).
            val r = RectF(
                tl.getDouble("x").toFloat(),
                br.getDouble("y").toFloat(),
                br.getDouble("x").toFloat(),
                tl.getDouble("y").toFloat(),
            )
            val u = union
            if (u != null) u.union(r) else union = r
        }
        val u = union ?: return null
        // Swaps the y values back and converts the page to zero-based. For example, a union of
        // (10, 660, 100, 700) returns RectF(10, 700, 100, 660).
        return page - 1 to RectF(u.left, u.bottom, u.right, u.top)
    }
}
