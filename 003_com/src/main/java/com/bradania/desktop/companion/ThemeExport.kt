package com.bradania.desktop.companion

import com.bradania.mendeley.cite.styles.ThemeCitations

object ThemeExport {

    /**
     * The captured key allows letters, digits and _ : . - after the '@', so a trailing '.' or ','
     * is swallowed and trimmed later.
     */
    private val KEY = Regex("""@([A-Za-z0-9_:.-]+)""")

    /**
     * The citekeys the note cites, in order of appearance, without
     * duplicates and with a trailing '.' or ',' trimmed off.
     */
    fun citedKeys(outline: NoteOutline): List<String> =
        outline.blocks
            .mapNotNull { it.citation }
            .flatMap { KEY.findAll(it).map { m -> m.groupValues[1].trimEnd('.', ',') } }
            .distinct()

    /**
     * The note as plain markdown: the exported blocks under a heading per
     * section, separated by blank lines.
     *
     * When [citations] is given, citation clusters outside fenced blocks are
     * rewritten and a references list under [referencesHeading] closes the
     * document, unless that list is empty. Without it the markers pass
     * through verbatim.
     */
    fun markdown(
        outline: NoteOutline,
        citations: ThemeCitations? = null,
        referencesHeading: String = "References",
    ): String {
        val body = markdownBody(outline, citations)
        if (citations == null) return body
        val references = citations.markdownReferenceList()
        if (references.isEmpty()) return body
        // The list is appended after trimming the body's trailing newlines, so exactly one blank
        // line separates it from the heading above, and the result ends with a single newline.
        return body.trimEnd('\n') + "\n\n## $referencesHeading\n\n$references\n"
    }

    /** Source-text convenience for callers that only have the string. */
    fun markdown(text: String): String = markdown(NoteOutline.parse(text))

    /**
     * The sections that survive into the export, in document order, each
     * carrying only its non-opaque blocks.
     *
     * A section left without blocks is kept only when it has a heading of
     * level 1 or less.
     */
    fun exportedSections(outline: NoteOutline): List<NoteOutline.Section> =
        outline.sections.mapNotNull { section ->
            val blocks = section.blocks.filter { it.kind != NoteOutline.Kind.OPAQUE }
            when {
                blocks.isNotEmpty() -> section.copy(blocks = blocks)
                // An empty section goes when it has no heading or its heading is deeper than level
                // 1; an empty level-1 heading still prints.
                section.headingLine == null || section.level > 1 -> null
                else -> section.copy(blocks = blocks)
            }
        }

    private fun markdownBody(outline: NoteOutline, citations: ThemeCitations? = null): String {
        val out = mutableListOf<String>()
        exportedSections(outline).forEach { section ->
            section.headingLine?.let { out += "#".repeat(section.level) + " " + section.title }
            section.blocks.forEach { block ->
                val body = block.body.trimEnd('\n')
                out += when {
                    // Fenced blocks skip citation rewriting so code that looks like a cluster
                    // stays verbatim.
                    block.kind == NoteOutline.Kind.FENCE -> body
                    citations != null -> citations.replacingClusters(body)
                    else -> body
                }
            }
        }
        // Blocks join with one blank line between them; an export with no blocks yields an empty
        // string rather than a lone newline.
        return out.joinToString("\n\n").trimEnd('\n').let { if (it.isEmpty()) "" else "$it\n" }
    }
}
