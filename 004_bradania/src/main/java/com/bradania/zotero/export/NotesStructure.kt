/*
 * Reads a reading envelope into a list of paper blocks for notes export. The envelope's "ast"
 * field is itself JSON text, so it is parsed twice. Each block becomes an id, kind, section path
 * and page rectangles, and the blocks keep the source array's order. Missing optional fields read
 * as empty values rather than failing.
 */
package com.bradania.zotero.export

import org.json.JSONArray
import org.json.JSONObject

/**
 * The paper's structure as far as a notes bundle needs it: its blocks in reading order, each with
 * its id, kind, section path and the page rects (quads) it covers. Read from the reading envelope.
 */
class NotesStructure(val blocks: List<Block>) {

    /** A box on a 1-based [page], in PDF user space (y grows upward, so [maxY] is the top). */
    data class Rect(
        val page: Int,
        val minX: Float,
        val minY: Float,
        val maxX: Float,
        val maxY: Float,
    ) {
        /**
         * Width and height are never negative for rects built by quads, because it orders each
         * pair of coordinates.
         */
        val width: Float get() = maxX - minX
        val height: Float get() = maxY - minY
    }

    /** One block of the paper. */
    data class Block(
        val id: String,
        val kind: String,
        val sectionPath: List<String>,
        val quads: List<Rect>,
    )

    companion object {
        /**
         * Reads the blocks of the AST carried by [envelopeJson] (its `ast` string). A missing
         * block list gives no blocks; an envelope without an `ast` throws.
         */
        fun fromEnvelope(envelopeJson: String): NotesStructure {
            // getString throws when "ast" is absent, and the inner JSONObject call throws when its
            // text is not a JSON object.
            val ast = JSONObject(JSONObject(envelopeJson).getString("ast"))
            val array = ast.optJSONArray("blocks") ?: return NotesStructure(emptyList())
            // Entries that are not objects, or that have no id, are dropped, so positions in
            // blocks need not match positions in the source array.
            val blocks = (0 until array.length()).mapNotNull { i ->
                val block = array.optJSONObject(i) ?: return@mapNotNull null
                // A block without an id cannot own a note, so it is left out.
                val id = block.optString("id").ifEmpty { return@mapNotNull null }
                Block(
                    id = id,
                    kind = block.optString("kind"),
                    sectionPath = strings(block.optJSONArray("sectionPath")),
                    quads = quads(block.optJSONArray("quads")),
                )
            }
            return NotesStructure(blocks)
        }

        /**
         * A missing array gives an empty section path; elements are read with optString, so a null
         * element becomes an empty string.
         */
        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

        /** `{page, top_left{x,y}, bottom_right{x,y}}` entries, normalised so min <= max. */
        private fun quads(array: JSONArray?): List<Rect> {
            if (array == null) return emptyList()
            return (0 until array.length()).mapNotNull { i ->
                val quad = array.optJSONObject(i) ?: return@mapNotNull null
                // A quad missing either corner object is skipped, not turned into a zero-sized
                // rect.
                val tl = quad.optJSONObject("top_left") ?: return@mapNotNull null
                val br = quad.optJSONObject("bottom_right") ?: return@mapNotNull null
                val x0 = tl.optDouble("x").toFloat()
                val y0 = tl.optDouble("y").toFloat()
                val x1 = br.optDouble("x").toFloat()
                val y1 = br.optDouble("y").toFloat()
                // Corners are normalised, so top_left (10, 700) with bottom_right (90, 680) gives
                // minY 680 and maxY 700, whichever way the source orders them.
                Rect(
                    page = quad.optInt("page"),
                    minX = minOf(x0, x1), minY = minOf(y0, y1),
                    maxX = maxOf(x0, x1), maxY = maxOf(y0, y1),
                )
            }
        }
    }
}
