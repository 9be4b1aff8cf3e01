package com.bradania.zotero.export

/**
 * Renders a [NotesBundle] to Markdown, one file per item.
 * Three flavors:
 *
 * - [Flavor.OBSIDIAN] — YAML front matter (title, citekey, doi, zotero uri, export date) and a
 *   `[[citekey]]` wiki-link;
 * - [Flavor.PANDOC] — the citekey as a `[@citekey, p. N]` Pandoc citation;
 * - [Flavor.PLAIN] — page-only locators, no citations.
 */
class MarkdownNotesRenderer(
    private val flavor: Flavor,
    private val citeKeys: Map<String, String> = emptyMap(),
) {
    enum class Flavor { OBSIDIAN, PANDOC, PLAIN }

    fun render(bundle: NotesBundle): List<RenderedNotesFile> =
        bundle.items.map { item ->
            RenderedNotesFile(NotesRendering.safeFilename(item.title) + ".md", render(item, bundle))
        }

    fun render(item: CslItem, bundle: NotesBundle): String {
        // An explicit entry in citeKeys wins; CiteKey.make is only the fallback, so the same key
        // is used in front matter, meta line and every note.
        val key = citeKeys[item.id] ?: CiteKey.make(item)
        val out = StringBuilder()

        if (flavor == Flavor.OBSIDIAN) {
            out.append("---\n")
            // The title is quoted, so backslashes and double quotes are escaped first; other
            // characters are written as they are.
            out.append("title: \"").append(yamlEscape(item.title)).append("\"\n")
            out.append("citekey: ").append(key).append("\n")
            item.doi?.let { out.append("doi: ").append(it).append("\n") }
            item.zoteroSelectUri?.let { out.append("zotero: ").append(it).append("\n") }
            out.append("exported: ").append(NotesRendering.dateFormatter.format(bundle.exportedAt)).append("\n")
            out.append("---\n\n")
        }

        out.append("# ").append(item.title).append("\n\n")

        val meta = buildString {
            val short = NotesRendering.shortReference(item)
            if (short != null) append(short)
            when (flavor) {
                // The separator is added only when a short reference was written, so the line
                // never starts with " — ".
                Flavor.OBSIDIAN -> append(if (isEmpty()) "" else " — ").append("[[").append(key).append("]]")
                Flavor.PANDOC -> append(if (isEmpty()) "" else " — ").append("[@").append(key).append("]")
                Flavor.PLAIN -> { /* no citation in plain */ }
            }
            item.zoteroSelectUri?.let { append(if (isEmpty()) "" else " · ").append("[Zotero](").append(it).append(")") }
            item.doi?.let { append(if (isEmpty()) "" else " · ").append("[doi:").append(it).append("](https://doi.org/").append(it).append(")") }
        }
        // The meta line and its blank line are left out when nothing was appended, which can
        // happen for PLAIN items with no reference, URI or DOI.
        if (meta.isNotEmpty()) out.append(meta).append("\n\n")

        for (section in NotesRendering.groups(bundle, item.id)) {
            section.title?.let { out.append("## ").append(it).append("\n\n") }
            for (note in section.notes) {
                out.append(renderNote(note, key))
            }
        }
        return out.toString()
    }

    private fun renderNote(note: BundleNote, key: String): String {
        val out = StringBuilder()
        val citation = when (flavor) {
            Flavor.OBSIDIAN -> "[[$key]], p. ${note.page}"
            Flavor.PANDOC -> "[@$key, p. ${note.page}]"
            Flavor.PLAIN -> "p. ${note.page}"
        }
        if (note.isQuote()) {
            note.text?.let { quote ->
                quote.replace("\n", "\n> ").let { out.append("> ").append(it).append("\n") }
                out.append("> — ").append(citation).append("\n\n")
            }
            // The comment is written even when the quote text is null; a non-quote note with no
            // text still has its comment written.
            note.comment?.let { out.append(it).append("\n\n") }
        } else {
            note.text?.let { out.append(it).append(" (").append(citation).append(")\n\n") }
            note.comment?.let { out.append(it).append("\n\n") }
        }
        return out.toString()
    }

    /**
     * Backslashes are doubled before quotes are escaped; reversing the order would double the
     * backslash added for each quote.
     */
    private fun yamlEscape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
