/*
 * Resolves citation mentions in a document AST JSON to the figure or table they point at, grouped
 * by 0-based page. parse indexes blocks by id and maps caption ids to figure or table regions;
 * each mention's target caption resolves to that region, or else to the caption block itself, and
 * parseUnion merges that block's quads into one page and box.
 */
package com.bradania.desktop.reader

import android.graphics.RectF

import org.json.JSONArray
import org.json.JSONObject

object FigureMentions {
    fun parse(astJson: String): Map<Int, List<FigureMention>> {
        val root = JSONObject(astJson)
        // Without blocks or citationMentions nothing can resolve, so an empty map is returned.
        val blocks = root.optJSONArray("blocks") ?: return emptyMap()
        val byId = HashMap<String, JSONObject>()
        val regionByCaption = HashMap<String, JSONObject>()
        for (i in 0 until blocks.length()) {
            val b = blocks.getJSONObject(i)
            byId[b.optString("id")] = b
            val kind = b.optString("kind")
            if ((kind == "figure" || kind == "table") && b.has("captionBlockId")) {
                regionByCaption[b.getString("captionBlockId")] = b
            }
        }
        val mentions = root.optJSONArray("citationMentions") ?: return emptyMap()
        val out = HashMap<Int, MutableList<FigureMention>>()
        for (i in 0 until mentions.length()) {
            val m = mentions.getJSONObject(i)
            val targetId = m.optString("targetBlockId")
            // A mention is dropped when its target is not a known block or when the resolved
            // region has no quads.
            val caption = byId[targetId] ?: continue
            val region = regionByCaption[targetId] ?: caption
            val loc = parseUnion(region) ?: continue
            val q = m.getJSONObject("quad")
            val tl = q.getJSONObject("top_left")
            val br = q.getJSONObject("bottom_right")
            // JSON pages are 1-based, so page 1 becomes index 0.
            val page = q.getInt("page") - 1
            out.getOrPut(page) { mutableListOf() } += FigureMention(
                pageIndex = page,
                rect = RectF(tl.getDouble("x").toFloat(), tl.getDouble("y").toFloat(),
                    br.getDouble("x").toFloat(), br.getDouble("y").toFloat()),
                label = m.optString("label"),
                targetPage = loc.first,
                targetRegion = loc.second,
                caption = caption.optString("text").ifEmpty { null },
                captionId = targetId
            )
        }
        return out
    }

    private fun parseUnion(b: JSONObject): Pair<Int, RectF>? {
        val quads = b.optJSONArray("quads") ?: return null
        if (quads.length() == 0) return null
        val page = quads.getJSONObject(0).getInt("page")
        var result: RectF? = null
        for (i in 0 until quads.length()) {
            val q = quads.getJSONObject(i)
            // Only quads on the same page as the first quad join the union.
            if (q.getInt("page") != page) continue
            val tl = q.getJSONObject("top_left")
            val br = q.getJSONObject("bottom_right")
            // Y is swapped so top < bottom when top_left.y is the larger value, which RectF.union
            // needs to treat the box as non-empty; the return swaps it back.
            val r = RectF(tl.getDouble("x").toFloat(), br.getDouble("y").toFloat(),
                br.getDouble("x").toFloat(), tl.getDouble("y").toFloat())
            // union returns Unit, so the elvis branch only runs while result is null, which seeds
            // it with the first quad.
            result?.union(r) ?: run { result = r }
        }
        val r = result ?: return null
        return page - 1 to RectF(r.left, r.bottom, r.right, r.top)
    }
}
