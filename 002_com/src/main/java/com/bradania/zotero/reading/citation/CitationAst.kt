package com.bradania.zotero.reading.citation

import org.json.JSONObject

/**
 * A parsed citation AST, reduced to what reading needs: where the citations are,
 * and what each points at.
 */
class CitationAst(
    /** Every citation mention in the AST. */
    val mentions: List<CitationMention>,
    /** Built from the reference blocks. */
    val bibliography: ReferenceCitationResolver.Bibliography,
    /** captionBlockId -> where the caption itself sits. */
    val captions: Map<String, CaptionTarget> = emptyMap(),
    /** Footnote target block id -> that block's text and position. */
    val notes: Map<String, CaptionTarget> = emptyMap(),
) {
    /**
     * Both lists filter on every access, so callers looping over them should hold the result once.
     */
    val referenceMentions: List<CitationMention>
        get() = mentions.filter { it.kind == CitationMention.Kind.REFERENCE }

    val figureMentions: List<CitationMention>
        get() = mentions.filter { it.kind == CitationMention.Kind.CAPTION }

    /** The mentions on the given page. */
    fun mentionsOnPage(page: Int): List<CitationMention> = mentions.filter { it.page == page }

    companion object {
        val EMPTY = CitationAst(
            emptyList(), ReferenceCitationResolver.Bibliography.EMPTY,
        )

        /**
         * Parses the AST JSON. A mention's kind comes from its own `kind`, falling
         * back to the kind of the block it targets; the target id itself is never
         * inspected.
         */
        fun parse(astJson: String): CitationAst {
            // Malformed JSON throws here; a missing blocks or citationMentions array just yields
            // no entries.
            val root = JSONObject(astJson)
            val blocks = root.optJSONArray("blocks")
            val kindById = HashMap<String, String>()
            val blockById = HashMap<String, JSONObject>()
            val references = ArrayList<ReferenceCitationResolver.ReferenceBlock>()
            val captions = HashMap<String, CaptionTarget>()
            val texts = ArrayList<Pair<String, String?>>()
            if (blocks != null) {
                for (i in 0 until blocks.length()) {
                    val b = blocks.optJSONObject(i) ?: continue
                    val id = b.optString("id")
                    val kind = b.optString("kind")
                    val text = if (b.has("text") && !b.isNull("text")) b.optString("text") else null
                    // A repeated block id overwrites the earlier block in both maps, so mentions
                    // resolve to the last block with that id.
                    kindById[id] = kind
                    blockById[id] = b
                    // Every block's kind and text is kept in array order, including blocks with no
                    // text, for the lexicon built below.
                    texts.add(kind to text)
                    // A caption's key is its own block id, so lookups by a mention's targetBlockId
                    // find it.
                    if (kind == BLOCK_CAPTION) captions[id] = b.target()
                    if (kind == BLOCK_REFERENCE) {
                        references.add(
                            ReferenceCitationResolver.ReferenceBlock(
                                id = id,
                                text = text,
                                // Falls back to the block's position in the array.
                                readingOrder = b.optInt("readingOrder", i),
                                continuesEntry = b.optBoolean("continuesEntry"),
                            )
                        )
                    }
                }
            }
            val mentions = ArrayList<CitationMention>()
            val rows = root.optJSONArray("citationMentions")
            if (rows != null) {
                for (i in 0 until rows.length()) {
                    val m = rows.optJSONObject(i) ?: continue
                    // A mention without a quad or either corner is skipped outright rather than
                    // placed at zero.
                    val quad = m.optJSONObject("quad") ?: continue
                    val tl = quad.optJSONObject("top_left") ?: continue
                    val br = quad.optJSONObject("bottom_right") ?: continue
                    // A missing targetBlockId reads as an empty string, which matches no block, so
                    // the kind then falls to the caption default.
                    val target = m.optString("targetBlockId")
                    mentions.add(
                        CitationMention(
                            page = quad.optInt("page", 1),
                            left = tl.optDouble("x").toFloat(),
                            top = tl.optDouble("y").toFloat(),
                            right = br.optDouble("x").toFloat(),
                            bottom = br.optDouble("y").toFloat(),
                            targetBlockId = target,
                            label = m.optString("label"),
                            kind = kindOf(m, kindById[target]),
                        )
                    )
                }
            }
            // Each footnote mention resolves to the block it points at; that
            // block's text and position ride along.
            val footnotes = mentions.filter { it.kind == CitationMention.Kind.FOOTNOTE }
            // Keyed by target id, so two footnote mentions of one block yield a single entry; a
            // target absent from the blocks is dropped, not mapped to an empty target.
            val notes = footnotes.mapNotNull { m ->
                blockById[m.targetBlockId]?.let { m.targetBlockId to it.target() }
            }.toMap()
            // The lexicon texts are passed as a lambda, so building them is left to bibliographyOf
            // rather than done here.
            val bibliography = ReferenceCitationResolver.bibliographyOf(references) {
                ReferenceCitationResolver.lexiconTexts(texts)
            }
            return CitationAst(mentions, bibliography, captions, notes)
        }

        /** Parses the AST held in an envelope's `ast` field. */
        fun fromEnvelope(envelopeJson: String): CitationAst =
            parse(JSONObject(envelopeJson).getString("ast"))

        // Block kind values as they appear in the AST.
        private const val BLOCK_CAPTION = "caption"
        /**
         * These must match the AST's kind strings exactly, as kindOfTarget compares them by
         * equality.
         */
        private const val BLOCK_REFERENCE = "reference"
        private const val BLOCK_UNKNOWN = "unknown"
        private const val BLOCK_PARAGRAPH = "paragraph"

        /**
         * Where a block sits: its text, the page of its first quad and the top y
         * of that quad (null when absent or not a number).
         */
        private fun JSONObject.target(): CaptionTarget {
            // With no quads the page and top are both null, while a quad lacking a page still
            // reads as page 1.
            val quads = optJSONArray("quads")
            val first = quads?.optJSONObject(0)
            val tl = first?.optJSONObject("top_left")
            return CaptionTarget(
                text = if (has("text") && !isNull("text")) optString("text") else null,
                page = first?.optInt("page", 1),
                top = tl?.optDouble("y")?.toFloat()?.takeUnless { it.isNaN() },
            )
        }

        /**
         * The mention's own kind wins; the target block's kind is the fallback.
         */
        internal fun kindOf(mention: JSONObject, targetKind: String?): CitationMention.Kind =
            CitationMention.Kind.fromWire(mention.optString("kind")) ?: kindOfTarget(targetKind)

        /**
         * The kind derived from the target block's kind alone. Anything not
         * recognised, including no block at all, counts as a caption.
         */
        internal fun kindOfTarget(kind: String?): CitationMention.Kind = when (kind) {
            BLOCK_REFERENCE -> CitationMention.Kind.REFERENCE
            // Unknown and paragraph targets are treated as footnotes; any other kind, or no block
            // at all, becomes a caption.
            BLOCK_UNKNOWN, BLOCK_PARAGRAPH -> CitationMention.Kind.FOOTNOTE
            else -> CitationMention.Kind.CAPTION
        }
    }
}
