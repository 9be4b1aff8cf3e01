package com.bradania.desktop.reading

import com.bradania.mendeley.reading.InlineMath
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.SourceBlock
import org.json.JSONObject

/**
 * Decoder for the reading-panel JSON envelope:
 *
 *     { "ast": <documentAST JSON string>, "blocks": [ ... ] }
 *
 * Blocks are decoded in order, per block the kind / text / captionText /
 * continuesIntoNext / inlineMath fields and the rest, with the top-level
 * AST string carried alongside.
 */
object ReadingEnvelope {

    /** Parse an envelope into `(items, ast)`. */
    fun parse(json: String): Pair<List<ReadingItem>, String> =
        parse(JSONObject(json), sources = null)

    /**
     * Parse an envelope into `(items, ast, sources)`: the AST is walked for
     * its source blocks, which also supply each item's line-join basis.
     */
    fun parseWithSources(
        json: String,
    ): Triple<List<ReadingItem>, String, Map<String, SourceBlock>> {
        val root = JSONObject(json)
        val ast = root.optString("ast")
        // Sources are built from the AST string together with the envelope's line-join records,
        // and must exist before items are built so each item can look up its basis.
        val sources = SourceBlock.parseAll(ast, LineJoinRecords.read(root))
        val items = parse(root, sources).first
        return Triple(items, ast, sources)
    }

    private fun parse(
        root: JSONObject,
        sources: Map<String, SourceBlock>?,
    ): Pair<List<ReadingItem>, String> {
        val blocks = root.getJSONArray("blocks")
        val items = (0 until blocks.length()).map { i ->
            val b = blocks.getJSONObject(i)
            val kind = b.getJSONObject("kind")
            // A missing or empty "text" becomes null, and the same null is passed on to
            // lineJoinBasis.
            val text = b.optString("text").ifEmpty { null }
            // Required fields ("blocks", "kind", "id", "type") use the get* accessors and throw
            // JSONException when absent; every other field falls back to a default.
            val id = b.getString("id")
            ReadingItem(
                id = id,
                type = kind.getString("type"),
                level = kind.optInt("level", 0),
                text = text,
                captionText = b.optString("captionText").ifEmpty { null },
                continuesIntoNext = b.optBoolean("continuesIntoNext"),
                sourcePage = b.optInt("sourcePage", 1),
                sourceBlockId = b.optString("sourceBlockID"),
                equationNumber = b.optString("equationNumber").ifEmpty { null },
                captionBlockId = b.optString("captionBlockID").ifEmpty { null },
                inkBucket = b.optLong("inkBucket", 0),
                inkIdentityJson = b.optString("inkIdentityJson", "{}"),
                inkCandidateJson = b.optString("inkCandidateJson", "{}"),
                inlineMath = InlineMath.parse(b.optJSONArray("inlineMath")),
                inkBasis = sources?.get(b.optString("sourceBlockID"))
                    ?.lineJoinBasis(text),
            )
        }
        return items to root.optString("ast")
    }
}
