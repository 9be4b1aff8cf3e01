/*
 * Builds the overlay model from a JSON document: parse walks the "blocks" array, turns each
 * block's quads into OverlayLine records with ordered corners, and wraps the list in OverlayAst,
 * which indexes blocks by id. Blocks without a "quads" array are skipped.
 */
package com.bradania.mendeley.translation

import org.json.JSONObject

class OverlayAst(val blocks: List<OverlayBlock>) {
    // First block wins when ids repeat.
    val byId: Map<String, OverlayBlock> =
        buildMap {
            for (b in blocks) {
                if (!containsKey(b.id)) put(b.id, b)
            }
        }

    companion object {
        fun parse(astJson: String): OverlayAst {
            val arr = JSONObject(astJson).optJSONArray("blocks") ?: return OverlayAst(emptyList())
            val out = ArrayList<OverlayBlock>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val quads = obj.optJSONArray("quads") ?: continue
                val lineMap = obj.optJSONArray("lineMap")
                val lines = (0 until quads.length()).map { j ->
                    val q = quads.getJSONObject(j)
                    val tl = q.getJSONObject("top_left")
                    val br = q.getJSONObject("bottom_right")
                    val x0 = tl.getDouble("x").toFloat(); val y0 = tl.getDouble("y").toFloat()
                    val x1 = br.getDouble("x").toFloat(); val y1 = br.getDouble("y").toFloat()
                    // lineMap entries pair with quads by position, so a missing or shorter lineMap
                    // leaves the optional fields null for those lines.
                    val m = lineMap?.optJSONObject(j)
                    // A lineMap pageIndex is used as given; otherwise the quad's page is
                    // one-based, so page 1 becomes index 0.
                    val pageIndex = if (m != null && m.has("pageIndex")) m.getInt("pageIndex")
                        else q.getInt("page") - 1
                    OverlayLine(
                        pageIndex = pageIndex,
                        rect = PdfRect(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1)),
                        utf16Length = if (m != null && m.has("utf16Length")) m.getInt("utf16Length") else null,
                        fontSize = if (m != null && m.has("fontSize")) m.getDouble("fontSize").toFloat() else null,
                    )
                }
                out.add(
                    OverlayBlock(
                        id = obj.getString("id"),
                        kind = obj.optString("kind"),
                        textLength = obj.optString("text").length,
                        captionBlockId = obj.optString("captionBlockId").takeIf { it.isNotEmpty() },
                        lines = lines,
                    ),
                )
            }
            return OverlayAst(out)
        }
    }
}
