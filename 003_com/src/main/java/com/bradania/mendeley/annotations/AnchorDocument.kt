/*
 * Parses a JSON envelope into a list of AnchorBlock values and indexes them by id for lookup.
 * fromEnvelope reads each block's text, quads, line map and section path, and attaches a
 * fingerprint taken from a separate object keyed by block id.
 */
package com.bradania.mendeley.annotations

import org.json.JSONObject

/**
 * Flattens the server AST envelope into the shape
 * [StructuralAnchorResolver] consumes.
 */
class AnchorDocument(val blocks: List<AnchorBlock>) {

    /**
     * If two blocks share an id, associateBy keeps the last one, so block() returns that later
     * block.
     */
    private val byId = blocks.associateBy { it.id }

    fun block(id: String): AnchorBlock? = byId[id]

    companion object {
        fun fromEnvelope(envelopeJson: String): AnchorDocument {
            val envelope = JSONObject(envelopeJson)
            val fingerprints = envelope.optJSONObject("blockFingerprints")
            // The ast value is itself a JSON string, so it is parsed a second time rather than
            // read as an object.
            val ast = JSONObject(envelope.getString("ast"))
            // A missing blocks array yields an empty document, while a block without an id throws.
            val blocksArray = ast.optJSONArray("blocks") ?: return AnchorDocument(emptyList())
            val blocks = (0 until blocksArray.length()).map { i ->
                val block = blocksArray.getJSONObject(i)
                val id = block.getString("id")
                val lineMapArray = block.optJSONArray("lineMap")
                AnchorBlock(
                    id = id,
                    kind = block.optString("kind"),
                    text = if (block.has("text") && !block.isNull("text")) block.getString("text") else null,
                    quads = parsePositions(block.optJSONArray("quads")),
                    lineMap = if (lineMapArray == null) emptyList() else (0 until lineMapArray.length()).map { j ->
                        val line = lineMapArray.getJSONObject(j)
                        AnchorLine(
                            pageIndex = line.optInt("pageIndex"),
                            pdfStartIndex = line.optInt("pdfStartIndex"),
                            utf16Length = line.optInt("utf16Length"),
                            blockTextOffset = line.optInt("blockTextOffset"),
                        )
                    },
                    sectionPath = block.optJSONArray("sectionPath").strings(),
                    fingerprint = fingerprints?.optString(id)?.toULongOrNull(),
                )
            }
            return AnchorDocument(blocks)
        }
    }
}
