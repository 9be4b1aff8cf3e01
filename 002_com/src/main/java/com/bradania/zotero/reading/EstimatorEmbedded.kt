package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/*
 * Helpers for [DocumentStructureEstimator] that use [CoreEmbeddedStructure]: the named
 * destinations that anchor headings and reference entries, and the cite links that
 * become linked markers.
 */

private val WHITESPACE_RUN = Regex("\\s+")

/**
 * Pagination and watermark artifacts count as running matter; other artifact kinds do not.
 */
fun isMarkedRunningMatter(line: Line): Boolean =
    line.artifact == CoreArtifact.Kind.PAGINATION ||
        line.artifact == CoreArtifact.Kind.WATERMARK

/**
 * The index in [lines] of the line [destination] points at, or null when no line fits
 * or candidates in different columns make it ambiguous. [headings] holds the indices
 * already taken as headings.
 */
fun lineIndexAt(
    destination: CoreEmbeddedStructure.Destination,
    lines: List<Line>,
    headings: Set<Int> = emptySet(),
): Int? {
    val top = destination.top?.toFloat() ?: return null
    val left = destination.left?.toFloat()

    class Candidate(val index: Int, val across: Float, val over: Float)

    // The anchor's top may exceed the line's top by up to two font sizes and fall short
    // of it by up to 0.6 of one. With a left coordinate, the line must also reach that
    // edge and start no more than 300 points past it.
    val candidates = ArrayList<Candidate>()
    for ((index, line) in lines.withIndex()) {
        if (line.pageIndex != destination.page || takesNoAnchor(line) || line.fontSize <= 0f) continue
        val over = anchorRise(top, line.top, line.fontSize) ?: continue
        var across = 0f
        if (left != null) {
            // Two points of slack let a line that ends just short of the anchor's left edge still
            // count as reaching it.
            if (line.right < left - 2f) continue
            across = max(0f, line.left - left)
            if (across > 300f) continue
        }
        // A negative rise means the anchor sits slightly below the line's top. It is clamped to
        // zero so those lines rank as nearest rather than ahead of an exact match.
        candidates.add(Candidate(index, across, max(over, 0f)))
    }
    if (candidates.isEmpty()) return null
    // Without a left coordinate, prefer candidates already taken as headings; failing
    // that, candidates standing side by side in different columns are ambiguous.
    var resolvable: List<Candidate> = candidates
    if (left == null && resolvable.size > 1) {
        // Lines already taken as headings settle the choice; only when none are among the
        // candidates is the column test applied to all of them.
        resolvable = resolvable.filter { it.index in headings }
            .takeIf { it.isNotEmpty() } ?: run {
            // Two candidates pair across columns when their horizontal spans do not overlap,
            // meaning one ends at or before the other starts. Candidates that merely stack in one
            // column do not count.
            val pairedAcrossColumns = resolvable.any { one ->
                resolvable.any { other ->
                    other.index != one.index && min(lines[one.index].right, lines[other.index].right) <=
                        max(lines[one.index].left, lines[other.index].left)
                }
            }
            // Any such pair makes the anchor ambiguous, even when one candidate is much nearer
            // vertically, so no line is chosen.
            if (pairedAcrossColumns) return null
            resolvable
        }
    }
    // Prefer lines whose start, less the column indent, lies within six points of the
    // anchor's left edge.
    if (left != null) {
        val aligned = resolvable.filter {
            val line = lines[it.index]
            line.columnWidth > 0 && abs(line.left - line.columnIndent - left) <= 6f
        }
        if (aligned.isNotEmpty()) {
            // Among the lines within a quarter line of the nearest row, the one with
            // the least horizontal offset wins.
            val higher = aligned.minWith(compareBy({ it.over }, { it.index }))
            // The quarter-line tolerance uses the font size of the nearest aligned line, so a
            // 10-point line lets rows up to 2.5 points lower still compete on horizontal offset.
            val within = 0.25f * lines[higher.index].fontSize
            return aligned.filter { it.over - higher.over <= within }
                .minWith(compareBy({ it.across }, { it.over }, { it.index })).index
        }
    }
    // Without aligned lines, the least horizontal offset wins, then the smallest rise, then the
    // earlier index. This makes the result deterministic when there are ties.
    return resolvable.minWith(compareBy({ it.across }, { it.over }, { it.index })).index
}

/**
 * Returns the rise, or null when it falls outside the window. For a 10-point font, the anchor may
 * sit 20 points above the line's top or 6 points below it.
 */
private fun anchorRise(anchorTop: Float, lineTop: Float, fontSize: Float) =
    (anchorTop - lineTop).takeIf { it <= 2f * fontSize && it >= -0.6f * fontSize }

private fun takesNoAnchor(line: Line) =
    line.artifact == CoreArtifact.Kind.WATERMARK || line.sideways || line.equationCluster != null

/**
 * Whether [one] and [other] are pieces of one row: their tops lie within a quarter of
 * the larger font size.
 */
fun piecesOfOneRow(one: Line, other: Line): Boolean =
    abs(one.top - other.top) <= 0.25f * max(one.fontSize, other.fontSize)

/** The first whitespace-separated word of [text], or null when it has none. */
private fun firstWord(text: String): String? =
    text.trim().split(WHITESPACE_RUN).firstOrNull()?.takeIf { it.isNotEmpty() }

/**
 * Whether an anchor may name `line` as a heading: it starts with a character that is
 * not lowercase, does not end in a hyphen, ends a sentence when it fills its column,
 * and is at most 140 characters long.
 */
fun DocumentStructureEstimator.anchorMayNameAHeading(line: Line): Boolean =
    // The first visible character must not be lowercase.
    line.text.codePoints()
        .filter { !Character.isWhitespace(it) && !Character.isSpaceChar(it) }.findFirst()
        .takeIf { it.isPresent && Character.isLowerCase(it.asInt).not() } != null &&
        // A line ending in a hyphen is wrapped.
        !line.text.endsWith("-") &&
        !line.text.endsWith("‐") &&
        // A line that fills its column must end a sentence.
        (line.columnWidth <= 0f || line.width < line.columnWidth * 0.97f || endsSentence(line)) &&
        line.text.length <= 140

/**
 * The number of dot-separated parts in the printed number that opens [text], or null
 * when it does not open with one.
 */
fun printedNumberDepth(text: String): Int? {
    val word = firstWord(text) ?: return null
    val token = word.trim { it == '.' || it == ':' || it == '(' || it == ')' }
    val parts = token.split('.').filter { it.isNotEmpty() }
    // A token with more than six dot-separated parts is not treated as a section number, and
    // neither is one without any digit.
    if (token.none { it.isDigit() } || parts.size > 6) return null
    // Only ASCII letters, digits and dots, and no part with more than two digits.
    val numberLike = token.all {
        it.code < 0x80 && (it.isLetterOrDigit() || it == '.')
    }
    // The two-digit limit per part keeps years and page numbers such as "2019" or "123" from
    // reading as section numbers, while "3.12" gives depth 2.
    return if (!numberLike || parts.any { part -> part.count { it.isDigit() } > 2 }) null
    else parts.size
}

/** Whether the line's printed number, if it has one, has [depth] parts. */
private fun printedNumberAgrees(depth: Int, line: Line) =
    printedNumberDepth(line.text)?.let { it == depth } ?: true

/**
 * Whether a citation anchor may mark `line` as the start of a reference entry, judged
 * by its first word.
 */
fun anchorMayOpenAnEntry(line: Line): Boolean {
    val word = firstWord(line.text) ?: return false
    val first = word[0]
    // A lowercase word opens an entry only as a name particle.
    if (Character.isLowerCase(word.codePointAt(0))) {
        return DocumentStructureEstimator.Tuning.NAME_PARTICLES.contains(word.lowercase())
    }
    // A number followed by list punctuation does not open an entry.
    if (first.isDigit() && word.last() in ",;:–-") return false
    // A leading dash never opens an entry.
    if (first in "–-") return false
    return true
}

// --- reference addressing (named destinations) ---

private fun hasChapters(embedded: CoreEmbeddedStructure) =
    embedded.destinations.any { it.anchor?.isChapter == true }

/** The depth [anchor] claims: one deeper for the section of a chapter in a document that has chapters. */
fun sectionDepth(
    anchor: CoreEmbeddedStructure.Anchor, inAPaperWithChapters: Boolean,
): Int? = anchor.headingDepth?.let { depth -> depth + (1.takeIf { inAPaperWithChapters && anchor.isSectionOfAChapter } ?: 0) }

/**
 * The section anchors of [embedded] that have a top coordinate and a known depth,
 * grouped by page; empty without [embedded].
 */
fun sectionAnchorsByPage(embedded: CoreEmbeddedStructure?): Map<Int, List<SectionAnchor>> =
    embedded?.let { embedded ->
        val inAPaperWithChapters = hasChapters(embedded)
        embedded.destinations
            .mapNotNull { named ->
                sectionDepth(named.anchor ?: return@mapNotNull null, inAPaperWithChapters)
                    ?.takeIf { named.destination.top != null }
                    ?.let { SectionAnchor(named.destination, it) }
            }
            .groupBy { it.destination.page }
    }.orEmpty()

/**
 * Where the sentence after a numbered run-in head starts, or null when the line carries
 * no such head confirmed by a section anchor.
 */
fun runInHeadEnd(
    text: String, top: Float, left: Float, fontSize: Float,
    faceRuns: List<FaceRun>, anchors: List<SectionAnchor>,
): Int? {
    if (anchors.isEmpty() || text.isEmpty() || faceRuns.isEmpty() || fontSize <= 0f) return null
    val depth = printedNumberDepth(text) ?: return null
    // An anchor of the printed depth must stand at this line, within six points of its
    // left edge when the anchor has a left coordinate.
    if (anchors.none { anchor ->
            val anchorTop = anchor.destination.top?.toFloat() ?: return@none false
            // The anchor must claim exactly the depth printed on the line. This keeps a "2.1" line
            // from being taken by a depth-1 anchor.
            anchor.depth == depth && anchorRise(anchorTop, top, fontSize) != null &&
                (anchor.destination.left?.let { abs(left - it.toFloat()) <= 6f } ?: true)
        }
    ) return null
    // The head runs from the end of the number to the first ". ", within 90 characters;
    // the sentence's first word follows it.
    val numberEnd = text.indexOfFirst { it.isWhitespace() }.takeIf { it >= 0 } ?: return null
    // The head must end within the first 90 characters: a stop at index 89 passes, one at 90 does
    // not, because the check counts the stop's own dot.
    val stop = text.indexOf(". ", numberEnd).takeIf { it >= 0 } ?: return null
    if (stop + 1 > 90) return null
    var next = stop + 1
    while (next < text.length && Character.isWhitespace(text[next])) next++
    if (next >= text.length) return null
    var word = next
    while (word < text.length && !Character.isWhitespace(text[word])) word++
    val head = runInHeadEndLetters(text, faceRuns, numberEnd until stop)
    val sentence = runInHeadEndLetters(text, faceRuns, next until word)
    // Most of the head's letters italic, most of the sentence opener's letters upright.
    return next.takeIf { !text[next].isLowerCase() &&
        head.isNotEmpty() && head.count { it == FaceClass.ITALIC } * 2 > head.size &&
        sentence.isNotEmpty() && sentence.count { it == FaceClass.TEXT } * 2 > sentence.size
    }
}

/**
 * This takes the last run starting at or before the offset, so the face runs must be sorted by
 * offset.
 */
private fun runInHeadEndFace(faceRuns: List<FaceRun>, unit: Int) =
    faceRuns.lastOrNull { it.offset <= unit }?.face

private fun runInHeadEndLetters(
    text: String, faceRuns: List<FaceRun>, range: IntRange,
) = range.filter { unit -> text[unit].isLetter() }
    .mapNotNull { unit -> runInHeadEndFace(faceRuns, unit) }
    .filter { it != FaceClass.UNKNOWN }

/**
 * Applies [embedded]'s named destinations: citation anchors mark entry starts, section
 * anchors make their line a heading of the anchor's depth.
 */
fun DocumentStructureEstimator.applyingAnchors(
    embedded: CoreEmbeddedStructure, lines: List<Line>, roles: MutableList<LineRole>,
) {
    // Each page's list holds indices into lines in ascending order. lineIndexAt returns a position
    // within that list, which page[...] maps back to a global index.
    val pageLines = lines.indices.groupBy { lines[it].pageIndex }
    val inAPaperWithChapters = hasChapters(embedded)
    val anchored = mutableListOf<Int>()
    for (named in embedded.destinations) {
        val anchor = named.anchor ?: continue
        val page = pageLines[named.destination.page] ?: continue
        // A citation anchor names an entry start: mark that line as opening an entry when
        // its first word may, and move on.
        if (anchor.isCite) {
            val lineIndex = lineIndexAt(named.destination, page.map { lines[it] })
            if (lineIndex != null && anchorMayOpenAnEntry(lines[page[lineIndex]]))
                // Cite anchors only set startsEntry and never change roles, so they do not affect
                // the heading choice of later section anchors.
                lines[page[lineIndex]].startsEntry = true
            continue
        }
        val depth = sectionDepth(anchor, inAPaperWithChapters) ?: continue
        val lineIndex = lineIndexAt(
            named.destination, page.map { lines[it] },
            headings = page.indices.filter { roles[page[it]] == LineRole.HEADING }.toSet(),
        ) ?: continue
        val index = page[lineIndex]
        val line = lines[index]
        // A line already anchored keeps the depth it got first; a later anchor never overrides it.
        // Captions and equations are never promoted.
        if (line.anchorDepth == null && roles[index] != LineRole.CAPTION &&
            roles[index] != LineRole.EQUATION && anchorMayNameAHeading(line) &&
            printedNumberAgrees(depth, line)
        ) {
            line.anchorDepth = depth
            // anchorPromoted records that the anchor, not the earlier classification, made this
            // line a heading.
            line.anchorPromoted = roles[index] != LineRole.HEADING &&
                // A line continued by a heading piece on its own row was a heading already.
                !rowGoesOnInAHeading(lines, roles, index)
            roles[index] = LineRole.HEADING
            anchored += index
        }
    }

    // An anchored heading may wrap onto up to two following lines.
    anchored.sorted().forEach { start ->
        var last = start
        repeat(2) {
            val joined = last + 1
            // last advances only on success. A failed first check still allows a second try at the
            // same next line, which fails the same way, so the wrap stops at the first gap.
            val wrapped = joined < lines.size && lines[joined].anchorDepth == null &&
                roles[joined] != LineRole.HEADING &&
                roles[joined] != LineRole.CAPTION &&
                roles[joined] != LineRole.EQUATION &&
                continuesWrappedHeading(lines[joined], lines[last], lines[start])
            if (wrapped) { roles[joined] = LineRole.HEADING; last = joined }
        }
    }
}

/**
 * Whether the line after `index` is a heading piece on the same page and row, standing
 * to the right of it.
 */
private fun rowGoesOnInAHeading(
    lines: List<Line>, roles: List<LineRole>, index: Int,
): Boolean {
    val row = lines[index]
    val continuation = lines.getOrNull(index + 1) ?: return false
    return roles[index + 1] == LineRole.HEADING && continuation.pageIndex == row.pageIndex &&
        continuation.left >= row.right && piecesOfOneRow(row, continuation)
}

private fun DocumentStructureEstimator.continuesWrappedHeading(
    line: Line, previous: Line, anchored: Line,
): Boolean {
    // A wrapped piece must share the page and stay within half a point of the anchored line's font
    // size.
    if (line.pageIndex != anchored.pageIndex || takesNoAnchor(line) || anchored.fontSize <= 0f ||
        abs(line.fontSize - anchored.fontSize) >= 0.5f
    ) return false
    // Compare font names when both are known, otherwise boldness.
    val sameFace = if (line.fontName.isNotEmpty() && anchored.fontName.isNotEmpty()) {
        line.fontName == anchored.fontName
    } else {
        line.isBold == anchored.isBold
    }
    if (!sameFace || previous.columnWidth <= 0f ||
        previous.width < previous.columnWidth * 0.7f || endsSentence(previous) ||
        !canMerge(line, previous)
    ) return false
    val indent = line.left - anchored.left
    // This rejects a piece that reaches within two font sizes of the column's right edge, which
    // looks like body text rather than a short heading tail.
    val spillsPastText = line.right > previous.left - previous.columnIndent + previous.columnWidth - 2f * anchored.fontSize
    // The hanging indent must be between 0.8 and 6 font sizes. For a 12-point heading, that is 9.6
    // to 72 points right of the anchored line.
    return indent >= 0.8f * anchored.fontSize && indent <= 6f * anchored.fontSize &&
        !spillsPastText && anchorMayNameAHeading(line)
}

/**
 * Citation links resolved to the reference entry they point at; rects of one marker
 * that stand close together are merged.
 */
fun linkedMarkers(
    embedded: CoreEmbeddedStructure?, lines: List<Line>, blocks: List<Block>,
): List<LinkedMarker> {
    val cites = embedded?.links.orEmpty()
        .filter { it.anchor?.isCite == true && it.destination != null }
    if (cites.isEmpty()) return emptyList()
    val linesByPage = lines.groupBy { it.pageIndex }
    val entryOfLine = HashMap<Long, String>()
    for (block in blocks) {
        if (block.kind != BlockKind.REFERENCE) continue
        for (line in block.lineMap) DocumentStructureEstimator.charKey(line.pageIndex, line.pdfStartIndex)
            ?.let { entryOfLine.putIfAbsent(it, block.id) }
    }
    fun entryOf(link: CoreEmbeddedStructure.Link): String? {
        val destination = link.destination ?: return null
        val page = linesByPage[destination.page] ?: return null
        val lineIndex = lineIndexAt(destination, page) ?: return null
        val line = page[lineIndex]
        val key = DocumentStructureEstimator.charKey(line.pageIndex, line.startCharIndex) ?: return null
        return entryOfLine[key]
    }
    val markers = mutableListOf<LinkedMarker>()
    for (link in cites) {
        val entry = entryOf(link) ?: continue
        val left = link.left.toFloat(); val right = link.right.toFloat()
        val bottom = link.bottom.toFloat(); val top = link.top.toFloat()
        // Rects merge only when they are on the same page and point at the same entry. Their
        // vertical midpoints must be within half the taller height.
        val hit = markers.indexOfFirst {
            if (it.pageIndex != link.page || it.entryBlockId != entry) return@indexOfFirst false
            val height = max(it.height, top - bottom) // the taller of the two rects
            abs(it.midY - (top + bottom) / 2) <= height * 0.5f &&
                // horizontally within one and a half heights
                max(it.left - right, left - it.right) <= height * 1.5f
        }
        if (hit >= 0) {
            val m = markers[hit]
            // The merged marker becomes the bounding box of both rects, so later rects of the same
            // marker are measured against the grown box.
            markers[hit] = m.copy(
                left = min(m.left, left), bottom = min(m.bottom, bottom),
                right = max(m.right, right), top = max(m.top, top),
            )
        } else markers += LinkedMarker(link.page, left, bottom, right, top, entry)
    }
    return markers
}
