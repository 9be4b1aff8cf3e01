package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import java.util.Locale
import com.bradania.mendeley.reading.CaptionLabel

private val BOLD_FACE_MARKERS = listOf(
    "bold", "black", "heavy", "semibd", "demi",
    // TeX-family bold tags as they appear in PostScript face names.
    "cmbx", "sfbx", "sfbi", "rtxb", "rpxb",
)

/**
 * The three-way weight: bold from the flag or a bold marker in the face name;
 * otherwise italic when the font class says so, else regular.
 */
fun faceWeight(name: String, isBold: Boolean) = when {
    // Face names are lowercased with the root locale, so the marker match does not shift with the
    // device language.
    isBold || BOLD_FACE_MARKERS.any { name.lowercase(Locale.ROOT).contains(it) } -> FaceWeight.BOLD
    FaceClass.ofFontNamed(name) == FaceClass.ITALIC -> FaceWeight.ITALIC
    else -> FaceWeight.REGULAR
}

/** Stamp every line that names a font with its document role. */
fun applyingStyleRoles(styles: StyleTable, pages: List<List<Line>>) {
    for (page in pages) for (line in page) {
        if (line.fontName.isNotEmpty()) line.styleRole = styles.role(line)
    }
}

/** The whole-document model: a handful of one-pass metrics per page. */
fun pageProfiles(
    pages: List<List<Line>>, styles: StyleTable, bodySize: Float,
    columns: List<ColumnReading>,
) = pages.mapIndexedNotNull { index, page ->
    val pageIndex = page.firstOrNull()?.pageIndex ?: return@mapIndexedNotNull null
    var bodyLines = 0; var captionLines = 0; var frame: Box? = null
    var longProseLines = 0; var entryMarkedLines = 0
    for (line in page) {
        if (styles.body != null && StyleKey.of(line) == styles.body) {
            bodyLines++
            frame = Box(line.left, line.bottom, line.right, line.top)
                .let { f -> frame?.union(f) ?: f }
        }
        if (CaptionLabel.isCaption(line.text)) captionLines++
        // Only body-sized lines of at least 10 characters count as text.
        if (line.fontSize <= bodySize + 0.5f && line.text.length >= 10) {
            longProseLines++
            // Text lines shaped like a reference-list entry.
            if (DocumentStructureEstimator.showsEntryMarker(line.text) ||
                DocumentStructureEstimator.entryLabel(line.text) != null
            ) entryMarkedLines++
        }
    }
    val kind = when {
        // The first page is always FIRST, whatever its counts, so a title page full of references
        // never becomes REFERENCES.
        pageIndex == 0 -> PageKind.FIRST
        // Needs at least three entry-shaped lines, and they must be at least half of the long text
        // lines, so six long lines with three entries qualify but seven do not.
        entryMarkedLines >= 3 && entryMarkedLines >= longProseLines * 0.5f -> PageKind.REFERENCES
        bodyLines < 3 -> PageKind.FIGURES
        else -> PageKind.BODY
    }
    // Column readings are matched by list position, and a page without one reads as single-column.
    val twoColumns = columns.getOrNull(index)?.showsTwoColumns ?: false
    PageProfile(
        pageIndex, kind, bodyLines, captionLines, entryMarkedLines, frame,
        if (twoColumns) 2 else 1,
    )
}

/** Masters per page kind: where the body frame sits, and how many columns. */
fun pageTemplates(pages: List<PageProfile>): Map<PageKind, PageTemplate> =
    PageKind.entries
        .mapNotNull { kind ->
            val group = pages.filter { it.kind == kind && it.textFrame != null }
            if (group.isEmpty()) return@mapNotNull null
            val frames = group.mapNotNull(PageProfile::textFrame)
            val frame = Box(
                frames.map(Box::minX).median(), frames.map(Box::minY).median(),
                frames.map(Box::maxX).median(), frames.map(Box::maxY).median(),
            )
            // Ties go to two columns, so a kind with two of four pages read as two-column gets a
            // two-column template.
            val columns = if (group.count { it.columns == 2 } * 2 >= group.size) 2 else 1
            kind to PageTemplate(frame, columns, group.size)
        }.toMap()

/** The upright, short lines of the first page --- lowercased, for the matcher. */
fun markerLines(pages: List<List<Line>>): List<String> =
    (pages.firstOrNull().orEmpty())
        .filter { !it.sideways && it.text.length <= 160 }
        .map { it.text.lowercase(Locale.ROOT) }

/** Stamp slots: the profile's stamp lines plus anything sideways in the flow. */
fun stampLines(pages: List<List<Line>>, facts: ProfileFacts): List<String> =
    (facts.stampLines.map { it.lowercase(Locale.ROOT) }) +
        pages.flatMap { page -> page.filter(Line::sideways).map { it.text.lowercase(Locale.ROOT) } }

fun showsADownloadStamp(stampLines: List<String>) =
    stampLines.any { "downloaded from" in it || "downloaded by" in it }

/**
 * Takes the upper middle element for even sizes, so four values give index 2 of the sorted list;
 * an empty list throws, which the callers avoid by skipping empty groups.
 */
private fun List<Float>.median(): Float = sorted()[size / 2]
