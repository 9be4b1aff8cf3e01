/*
 * Maps abbreviation short forms to the first definition found for each in a document's text. The
 * JSON entry point orders blocks, keeps text blocks containing a parenthesis, and passes them to
 * the paragraph entry point, which feeds each detected definition to a Builder. merging copies the
 * list and index into a new Builder, so a table is never changed in place.
 */
package com.bradania.zotero.reading.guide

import org.json.JSONObject

class AbbreviationTable private constructor(
    val definitions: List<AbbreviationDefinition>,
    private val byShortForm: Map<String, Int>
) {
    val isEmpty: Boolean get() = definitions.isEmpty()

    data class Paragraph(val text: String, val page: Int, val blockId: String?)

    override fun equals(other: Any?): Boolean =
        other is AbbreviationTable && other.definitions == definitions && other.byShortForm == byShortForm

    /**
     * Hashing only the definitions stays consistent with equals, because equal tables always have
     * equal definitions.
     */
    override fun hashCode(): Int = definitions.hashCode()

    /**
     * Existing short forms win over ones in extra, and entries with an empty short or long form
     * are skipped.
     */
    fun merging(extra: List<AbbreviationDefinition>): AbbreviationTable =
        if (extra.isEmpty()) this
        else Builder(definitions, byShortForm)
            .also { builder ->
                extra.forEach { definition ->
                    if (definition.shortForm.isNotEmpty() && definition.longForm.isNotEmpty()) builder.add(definition)
                }
            }
            .build()

    /**
     * Selections longer than 16 characters return null without a lookup.
     */
    fun definition(selection: String): AbbreviationDefinition? =
        if (selection.length > 16) null
        else byShortForm[AbbreviationDetector.trimmed(selection)]?.let(definitions::get)

    private class Builder(
        initial: List<AbbreviationDefinition> = emptyList(),
        initialIndex: Map<String, Int> = emptyMap()
    ) {
        private val definitions = ArrayList(initial)
        // Each short form maps to its definition's index in definitions, so a singular key can
        // share an entry with its plural.
        private val byShortForm = initialIndex.toMutableMap()

        // The first definition of a short form wins; its singular form points to the same entry.
        fun add(definition: AbbreviationDefinition) {
            // A short form that is already present is ignored, so a later definition never
            // replaces an earlier one.
            if (definition.shortForm in byShortForm) return
            byShortForm[definition.shortForm] = definitions.size
            definitions.add(definition)
            AbbreviationDetector.singular(definition.shortForm)?.let { singular ->
                if (singular !in byShortForm) byShortForm[singular] = definitions.size - 1
            }
        }

        fun build(): AbbreviationTable = AbbreviationTable(definitions.toList(), byShortForm.toMap())
    }

    companion object {
        val EMPTY: AbbreviationTable = AbbreviationTable(emptyList(), emptyMap())

        fun of(paragraphs: List<Paragraph>): AbbreviationTable {
            val builder = Builder()
            paragraphs.forEach { paragraph ->
                AbbreviationDetector.definitions(paragraph.text).forEach { found ->
                    builder.add(
                        AbbreviationDefinition(
                            found.shortForm,
                            found.longForm,
                            found.phrase,
                            paragraph.page,
                            paragraph.blockId
                        )
                    )
                }
            }
            return builder.build()
        }

        fun of(ast: JSONObject): AbbreviationTable {
            val blocks = ast.optJSONArray("blocks") ?: return EMPTY
            // Blocks are sorted by readingOrder, and a block without one uses its array index; for
            // example, block 0 with readingOrder 5 sorts after block 1 without one, and ties fall
            // back to index.
            val paragraphs = (0 until blocks.length())
                .mapNotNull { index -> blocks.optJSONObject(index)?.let { it to index } }
                .sortedWith(compareBy({ (block, index) -> block.optInt("readingOrder", index) }, { it.second }))
                .map { it.first }
                .mapNotNull { block ->
                    val kind = block.optString("kind")
                    if (kind != "paragraph" && kind != "caption" && kind != "heading") return@mapNotNull null
                    // Checking isNull first keeps a JSON null from being read as text.
                    val text = if (block.isNull("text")) null else block.optString("text")
                    if (text.isNullOrEmpty() || !text.contains("(")) return@mapNotNull null
                    val quads = block.optJSONArray("quads")
                    // Pages in the AST are 1-based.
                    val page = ((quads?.optJSONObject(0)?.optInt("page", 1)) ?: 1) - 1
                    Paragraph(text, page.coerceAtLeast(0), block.optString("id").ifEmpty { null })
                }
            return of(paragraphs)
        }
    }
}
