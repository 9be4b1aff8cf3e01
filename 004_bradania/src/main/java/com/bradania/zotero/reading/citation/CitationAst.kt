/*
 * Turns a JSON AST into citation mentions, a reference bibliography and caption positions. Blocks
 * are read first, building an id-to-kind map, caption targets and reference blocks. Mentions are
 * read second, and the map classifies any mention that carries no recognised wire kind, so the
 * blocks must be read before the mentions. The filtered views are recomputed on each access.
 * fromEnvelope unwraps an outer object whose "ast" field holds the AST as a string.
 */
package com.bradania.zotero.reading.citation

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed citation part of the AST: the citation mentions, the reference bibliography and the caption blocks.
 * Built from the JSON envelope with org.json only.
 */
class CitationAst(
    val mentions: List<CitationMention>,
    val bibliography: ReferenceCitationResolver.Bibliography,
    /** Caption blocks keyed by block id. */
    val captions: Map<String, CaptionTarget> = emptyMap(),
) {
    /**
     * Filters again on every read and returns a new list each time; nothing is cached.
     */
    val referenceMentions: List<CitationMention> get() = mentions.filter { it.kind == CitationMention.Kind.REFERENCE }

    /** The mentions that point at captions. */
    val figureMentions: List<CitationMention> get() = mentions.filter { it.kind == CitationMention.Kind.CAPTION }

    /**
     * A mention whose quad lacks "page" was stored as page 1, so it matches here when page is 1.
     */
    fun mentionsOnPage(page: Int): List<CitationMention> = mentions.filter { it.page == page }

    companion object {
        val EMPTY = CitationAst(emptyList(), ReferenceCitationResolver.Bibliography.EMPTY)

        /** Parse the AST JSON (`{ blocks:[...], citationMentions:[...] }`). */
        fun parse(astJson: String): CitationAst {
            // Malformed JSON throws from this constructor, and the exception reaches the caller.
            val root = JSONObject(astJson)

            val blocks = root.optJSONArray("blocks")
            // blockId -> kind, needed to classify citationMentions by their target's kind.
            val kindById = HashMap<String, String>()
            val references = ArrayList<ReferenceCitationResolver.ReferenceBlock>()
            // Caption blocks: text and page from the block, top from the first quad's top_left.
            val captions = HashMap<String, CaptionTarget>()
            // With no blocks array, kindById stays empty, so every mention without a wire kind
            // becomes CAPTION.
            if (blocks != null) {
                for (i in 0 until blocks.length()) {
                    val b = blocks.optJSONObject(i) ?: continue
                    // A missing id reads as "". With duplicate ids, the later block overwrites the
                    // earlier one in kindById and captions, but references keeps both blocks.
                    val id = b.optString("id")
                    val kind = b.optString("kind")
                    kindById[id] = kind
                    if (kind == "caption") {
                        // Only the first quad is used; with no quads, both page and top are null.
                        val quad = b.optJSONArray("quads")?.optJSONObject(0)
                        val topLeft = quad?.optJSONObject("top_left")
                        captions[id] = CaptionTarget(
                            text = if (!b.has("text") || b.isNull("text")) null else b.optString("text"),
                            page = quad?.optInt("page", 1),
                            top = if (topLeft != null && !topLeft.optDouble("y").isNaN()) topLeft.optDouble("y").toFloat() else null,
                        )
                    }
                    if (kind == "reference") {
                        references.add(
                            ReferenceCitationResolver.ReferenceBlock(
                                id = id,
                                text = if (!b.has("text") || b.isNull("text")) null else b.optString("text"),
                                readingOrder = b.optInt("readingOrder", i),
                            ),
                        )
                    }
                }
            }

            val mentions = ArrayList<CitationMention>()
            val mentionRows = root.optJSONArray("citationMentions")
            if (mentionRows != null) {
                for (i in 0 until mentionRows.length()) {
                    val m = mentionRows.optJSONObject(i) ?: continue
                    // A mention missing its quad or either corner is dropped entirely.
                    val quad = m.optJSONObject("quad") ?: continue
                    val tl = quad.optJSONObject("top_left") ?: continue
                    val br = quad.optJSONObject("bottom_right") ?: continue
                    val targetBlockId = m.optString("targetBlockId")
                    mentions.add(
                        CitationMention(
                            page = quad.optInt("page", 1),
                            left = tl.optDouble("x").toFloat(),
                            top = tl.optDouble("y").toFloat(),
                            right = br.optDouble("x").toFloat(),
                            bottom = br.optDouble("y").toFloat(),
                            targetBlockId = targetBlockId,
                            label = m.optString("label"),
                            // Wire kind if present, else derive from the target block's kind.
                            kind = CitationMention.Kind.fromWire(m.optString("kind"))
                                ?: if (kindById[targetBlockId] == "reference") {
                                    CitationMention.Kind.REFERENCE
                                } else {
                                    CitationMention.Kind.CAPTION
                                },
                        ),
                    )
                }
            }

            // The references are passed in their array order.
            return CitationAst(mentions, ReferenceCitationResolver.bibliographyOf(references), captions)
        }

        /** Parse the AST out of the envelope's `ast` string. */
        fun fromEnvelope(envelopeJson: String): CitationAst =
            parse(JSONObject(envelopeJson).getString("ast"))
    }
}
