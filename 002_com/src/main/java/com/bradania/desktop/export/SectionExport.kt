/*
 * Turns extracted paper sections into markdown and CSV text for a batch export. Each paper gets
 * its own markdown: its title, an optional metadata line, and then its section tree, rendered
 * recursively with the heading depth growing at each level. The comparison outputs are built from
 * the batch rows afterwards. The markdown table keeps only the successful rows, takes its columns
 * from what those papers fill, and links each paper to its own file by a path relative to the
 * export directory. The CSV rows use a fixed column set and cap long cells, and every function
 * here returns text or rows without writing to disk itself.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import java.io.File
import com.bradania.zotero.export.Markdown

/**
 * Builds the **standardized sections** file from a finished extraction ([SectionExtractor]):
 * one `.md` per paper plus a comparison table (`.md` + `.csv`) across the batch.
 */
object SectionExport {

    const val SECTIONS_DIR = "sections"
    const val COMPARISON_FILE = "comparison.md"
    const val COMPARISON_CSV = "comparison.csv"

    /** One extracted paper kept for comparison: the source paper, its sections, where its `.md` was
     *  written ([file]) and how many pages it had ([pages]). */
    class Paper(
        val paper: OpenPaper,
        val sections: SectionExtractor.PaperSections,
        val file: File,
        val pages: Int,
    )

    /** Per-paper markdown: title heading, metadata line, then the sections. */
    fun paperMarkdown(paper: OpenPaper, sections: SectionExtractor.PaperSections): String {
        val b = StringBuilder()
        /**
         * A blank paper title falls back to the extracted title, or an empty string if there is
         * none.
         */
        val title = paper.title.ifBlank { sections.title.orEmpty() }
        b.append(Markdown.heading(1, title))
        /**
         * When a metadata line is present, a blank line follows it so it stays a paragraph of its
         * own before the first section heading.
         */
        metaLine(paper)?.let { b.append(it).append("\n\n") }
        /**
         * Top-level sections start at depth 2 because the title already holds the single level-1
         * heading.
         */
        sections.sections.forEach { section(b, it, 2) }
        // Fallback: no sections at all — dump the front-matter flow so nothing is lost.
        if (sections.sections.isEmpty()) sections.front.forEach { section(b, it, 2) }
        return b.toString()
    }

    /**
     * Appends one section and then, recursively, its children one level deeper. A blank heading
     * writes no heading line, but its entries are still written and its children still go one
     * level deeper, so a blank section at depth 2 puts its children at ###.
     */
    private fun section(b: StringBuilder, section: SectionExtractor.Section, depth: Int) {
        if (section.heading.isNotBlank()) {
            // Markdown has only six heading levels, so deeper children all stay at ######.
            b.append("#".repeat(depth.coerceAtMost(6))).append(' ')
                .append(section.heading.replace("\n", " ")).append("\n\n")
        }
        // Paragraphs are written as plain text. Captions are wrapped in single asterisks as
        // italics, and any asterisk inside the caption is escaped so it cannot close the emphasis
        // early; for example a*b becomes *a\*b*.
        for (entry in section.entries) when (entry) {
            is SectionExtractor.Entry.Paragraph -> b.append(entry.text).append("\n\n")
            is SectionExtractor.Entry.Caption ->
                b.append('*').append(entry.text.replace("*", "\\*")).append("*\n\n")
        }
        section.children.forEach { section(b, it, depth + 1) }
    }

    /**
     * Builds one line joining the authors (comma-separated), the year and a non-blank source with
     * a middle dot, and skips whichever part is missing. For example, two authors and a year with
     * no source give "A, B · year".
     */
    fun metaLine(paper: OpenPaper): String? {
        // The result is null when there is no metadata or when every part is empty, and then the
        // caller writes no line.
        val meta = paper.metadata ?: return null
        // An empty author list becomes null through takeIf, and listOfNotNull then drops it,
        // together with a missing year or a blank source.
        val parts = listOfNotNull(
            meta.authors.takeIf { it.isNotEmpty() }?.joinToString(", "),
            meta.year?.toString(),
            meta.source?.takeIf { it.isNotBlank() },
        )
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /** Canonical buckets shown as columns in the comparison table: the standardized ones always, the
     *  rest only when some paper fills them. */
    fun columns(papers: List<Paper>): List<SectionExtractor.Canon> =
        SectionExtractor.Canon.entries.filter { canon ->
            canon.inTable && (canon.always || papers.any { it.sections.text(canon) != null })
        }

    /** Comparison `.md`: a table over [rows] (successes only), each paper linked (by relative path
     *  from [dir]) to its per-paper file, followed by the failed rows. */
    fun comparisonMarkdown(rows: List<PaperBatch.Row<Paper>>, dir: File): String {
        // Failed rows carry no result and drop out here, so the table, its columns and its
        // numbering all see only successes.
        val papers = rows.mapNotNull { it.result }
        // The columns are worked out from the successful papers only, so a canonical filled only
        // by a failed row gets no column.
        val columns = columns(papers)
        // Four fixed columns come first, then one column per chosen canonical, then the text
        // column. Each body row below has the same length and ends with a link whose target uses
        // '/' separators on every OS, so the link works in markdown.
        val header = listOf(
            "#",
            Strings.get("export.batch.index.paper"),
            Strings.get("export.sections.column.year"),
            Strings.get("export.sections.column.pages"),
        ) + columns.map { Strings.get("export.sections.column.${it.key}") } +
            Strings.get("export.sections.column.text")
        // Numbering counts successes only, so after a failed row the # column does not match the
        // position in rows.
        val body = papers.mapIndexed { i, paper ->
            listOf(
                (i + 1).toString(),
                paper.paper.title,
                paper.paper.metadata?.year?.toString().orEmpty(),
                paper.pages.toString(),
            ) + columns.map { paper.sections.excerpt(it).orEmpty() } +
                Markdown.linkTo(paper.file.nameWithoutExtension, paper.file.relativeTo(dir).path.replace(File.separatorChar, '/'))
        }
        // The table sits under a level-1 heading; when there are no successes it has a header row
        // but no body rows.
        val successes = Markdown.heading(1, Strings.get("export.sections.index.title")) +
            Markdown.table(header, body)
        // The failed rows come after the table and are never counted in it.
        return successes + PaperBatch.failedMarkdown(rows)
    }

    /** Rows (header first) for the comparison `.csv`: title, full author list, year, source,
     *  pages, one column per table canonical with its text (capped at [CSV_CELL_CHARS]), then the
     *  per-paper markdown path ([file] relative to [dir]). */
    fun comparisonRows(papers: List<Paper>, dir: File): List<List<String>> {
        // Unlike the markdown table, the CSV lists every table canonical even when no paper fills
        // it, so the header stays the same from one batch to the next.
        val columns = SectionExtractor.Canon.entries.filter { it.inTable }
        // The CSV header has no "#" column but adds authors and source. Its column count equals
        // the length of every body row built below.
        val header = listOf(
            Strings.get("export.batch.index.paper"),
            Strings.get("export.sections.column.authors"),
            Strings.get("export.sections.column.year"),
            Strings.get("export.sections.column.source"),
            Strings.get("export.sections.column.pages"),
        ) + columns.map { Strings.get("export.sections.column.${it.key}") } +
            Strings.get("export.sections.column.text")
        // Rows follow the order of papers, which keeps the order the caller passed in.
        val body = papers.map { paper ->
            val meta = paper.paper.metadata
            // Missing metadata leaves the authors, year and source cells empty rather than
            // shortening the row, so the columns stay aligned with the header.
            listOf(
                paper.paper.title,
                meta?.authors?.joinToString(", ").orEmpty(),
                meta?.year?.toString().orEmpty(),
                meta?.source.orEmpty(),
                paper.pages.toString(),
            ) + columns.map { canon ->
                val text = paper.sections.text(canon).orEmpty()
                // Cells longer than the cap are cut to exactly CSV_CELL_CHARS characters and then
                // marked with an ellipsis, so a 40,000-character section becomes 30,001
                // characters.
                if (text.length > CSV_CELL_CHARS) text.take(CSV_CELL_CHARS) + "…" else text
            } + paper.file.relativeTo(dir).path.replace(File.separatorChar, '/')
        }
        // The header row always comes first, so an empty paper list still gives a one-row CSV.
        return listOf(header) + body
    }

    /** Per-cell character cap for the CSV. */
    const val CSV_CELL_CHARS = 30_000
}
