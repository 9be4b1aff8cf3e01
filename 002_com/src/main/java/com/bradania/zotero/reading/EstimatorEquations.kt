package com.bradania.zotero.reading

/** Equation helpers of [DocumentStructureEstimator]. */

/**
 * Clips an equation line's quad to three times its font size around its
 * vertical centre, so an overly tall line does not highlight a large area.
 */
fun DocumentStructureEstimator.clippedEquationQuad(
    line: DocumentStructureEstimator.Line
): DocumentStructureEstimator.Quad {
    val limit = line.fontSize * 3f
    val height = line.top - line.bottom
    // A line no taller than three font sizes keeps its own quad; with a 10pt font, a 45pt line is
    // clipped to 30pt centred on its middle.
    if (height <= limit) return quad(line)
    val center = line.centerY
    return DocumentStructureEstimator.Quad(
        page = line.pageIndex + 1,
        left = line.left,
        top = center + limit / 2f,
        right = line.right,
        bottom = center - limit / 2f
    )
}

/** Orders equation fragments left to right, top to bottom, with the last equation number moved to the end. */
fun DocumentStructureEstimator.equationOrder(
    fragments: List<DocumentStructureEstimator.Line>
): List<DocumentStructureEstimator.Line> {
    val ordered = fragments.toMutableList()
    // Only the last fragment matching the equation-number pattern is held back; earlier matches
    // are sorted like other fragments.
    val numberLabel = ordered.indexOfLast {
        DocumentStructureEstimator.EQUATION_NUMBER.containsMatchIn(it.text)
    }.takeIf { it >= 0 }?.let { ordered.removeAt(it) }
    // Fragments form columns whose neighbouring left edges lie within 2 units; columns sort left
    // to right and fragments within a column sort top first, since larger top is higher on the page.
    ordered.sortBy { it.left }
    var column = 0
    val keyed = ordered.mapIndexed { i, line ->
        if (i > 0 && line.left - ordered[i - 1].left > 2f) column++
        column to line
    }
    ordered.clear()
    keyed.sortedWith(
        compareBy<Pair<Int, DocumentStructureEstimator.Line>> { it.first }.thenByDescending { it.second.top }
    ).mapTo(ordered) { it.second }
    numberLabel?.let { ordered += it }
    return ordered
}

fun DocumentStructureEstimator.equationText(
    ordered: List<DocumentStructureEstimator.Line>
): String {
    // Fragments are joined with single spaces; doubled spaces are collapsed.
    return ordered.joinToString(" ") { it.text }.replace("  ", " ")
}

/**
 * Re-establishes where the PDF's already-ordered fragments land in the final
 * text, without letting a later atom consume a character belonging to an
 * identical reading-order atom.
 */
fun DocumentStructureEstimator.equationLineMap(
    ordered: List<DocumentStructureEstimator.Line>,
    text: String
): List<DocumentStructureEstimator.BlockLine> {
    val span = joiner.join(ordered, false)
    val rawMap = lineMap(ordered, span, false)
    var search = 0
    return rawMap.mapIndexed { index, raw ->
        val atom = ordered[index].text
        // Searching from the end of the previous atom keeps two identical atoms from mapping to
        // the same offset; an atom not found keeps its raw entry.
        val found = if (atom.isEmpty()) -1 else text.indexOf(atom, search)
        val entry = if (found >= 0) raw.copy(utf16Length = atom.length, blockTextOffset = found) else raw
        // The search position is clamped to the text length so indexOf never starts past the end.
        search = minOf(text.length, entry.blockTextOffset + entry.utf16Length)
        entry
    }
}
