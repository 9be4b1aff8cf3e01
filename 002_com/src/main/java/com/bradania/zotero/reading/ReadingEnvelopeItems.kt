/*
 * Turns an envelope JSON string into reading items and the source blocks they point to.
 * readEnvelope reads the required `ast` string, builds source blocks from it plus the envelope's
 * line-join records, then maps each `blocks` entry to a ReadingItem. parseEnvelope runs the same
 * read and drops the `ast`.
 */
package com.bradania.zotero.reading

import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.InlineMath

/**
 * Any parse error from readEnvelope reaches the caller.
 */
fun parseEnvelope(json: String): Pair<List<ReadingItem>, Map<String, SourceBlock>> =
    readEnvelope(json).let { it.items to it.sources }

/** The full envelope read: items, the raw `ast` string and the source blocks parsed from it. */
fun readEnvelope(json: String): ParsedEnvelope {
    val envelope = JSONObject(json)
    val ast = envelope.getString("ast")
    // Sources are built before items because each item's inkBasis is looked up from this map.
    val sources = SourceBlock.parseAll(ast, LineJoinRecords.read(envelope))
    return ParsedEnvelope(parseReadingItems(envelope, sources), ast, sources)
}

/** Parses the envelope's `blocks` into reading items; empty optional strings become null. */
fun parseReadingItems(envelope: JSONObject, sources: Map<String, SourceBlock>?): List<ReadingItem> {
    // A missing `blocks` array, `kind` object, `id` or `type` throws a JSONException and fails the
    // whole envelope.
    val blocks = envelope.getJSONArray("blocks")
    return (0 until blocks.length()).map { i ->
        val block = blocks.getJSONObject(i)
        val kind = block.getJSONObject("kind")
        // This null-or-text value is also what lineJoinBasis receives.
        val text = block.optString("text").takeIf { it.isNotEmpty() }
        // Kept as optString returns it, not turned into null, and used both as the stored id and
        // as the sources lookup key.
        val sourceBlock = block.optString("sourceBlockID")
        ReadingItem(
            id = block.getString("id"),
            type = kind.getString("type"),
            level = kind.optInt("level", 0),
            text = text,
            captionText = block.optString("captionText").ifEmpty { null },
            continuesIntoNext = block.optBoolean("continuesIntoNext"),
            sourcePage = block.optInt("sourcePage", 1),
            sourceBlockId = sourceBlock,
            equationNumber = block.optString("equationNumber").takeIf { it.isNotEmpty() },
            inkBucket = block.optLong("inkBucket", 0L),
            inkIdentityJson = block.optString("inkIdentityJson", "{}"),
            inkCandidateJson = block.optString("inkCandidateJson", "{}"),
            captionBlockId = block.optString("captionBlockID").takeIf { it.isNotEmpty() },
            inlineMath = InlineMath.parse(block.optJSONArray("inlineMath")),
            inkBasis = sources?.get(sourceBlock)?.lineJoinBasis(text),
            scripts = ReadingScripts.parse(block.optJSONArray("scripts")),
            captionScripts = ReadingScripts.parse(block.optJSONArray("captionScripts")),
            floatText = block.optString("floatText").takeIf { it.isNotEmpty() },
        )
    }
}
