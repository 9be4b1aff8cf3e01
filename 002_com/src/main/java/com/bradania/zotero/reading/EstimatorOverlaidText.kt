/*
 * Finds and drops text lines that a page draws twice. A first pass marks twins: later lines with
 * the same key, a strongly overlapping column and nearly the same vertical position. A second pass
 * proposes shadows, which are similar copies in the same column or lines repeated from the
 * previous page. Shadows stay dropped only when enough pairs explain the page and enough of them
 * overprint another surviving line. Pages are handled in order, because each page's kept shadows
 * join its dropped set before the next page is paired against it.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Removal of overlaid duplicate lines: ghost twins drawn again in place and shadow
 * pairs (a line drawn again nearby, on the same page or carried over from the previous one).
 */

internal fun DocumentStructureEstimator.Companion.removeOverlaidDuplicateLines(
    pages: List<List<Line>>,
): List<List<Line>> = strip(pages, overlaidDuplicateLines(pages))

/**
 * Per page: the duplicate twin indices, the shadow indices that stay dropped, and the
 * shadow indices the sanity cap spared.
 */
internal fun DocumentStructureEstimator.Companion.overlaidDuplicateLines(
    pages: List<List<Line>>,
): OverlaidLines {
    val twins: List<HashSet<Int>> = pages.map { HashSet() }
    // With no page holding two lines nothing can pair, so the same empty sets serve as twins,
    // shadows and spared.
    if (pages.none { it.size >= 2 }) return OverlaidLines(twins, twins, twins)
    val signatures = pages.map { lines -> lines.map { OverlaidSignature(overlaidKey(it.text)) } }

    for (p in pages.indices) {
        val lines = pages[p]
        for (i in lines.indices) {
            // A line already marked as a twin never anchors a search, so each group collapses onto
            // its earliest line.
            if (i in twins[p]) continue
            if (signatures[p][i].isEmpty()) continue
            for (j in i + 1 until lines.size) {
                if (j in twins[p]) continue
                // Equal keys alone are not enough. The columns must overlap by 85% of the narrower
                // width and the boxes must sit in place. Keys under 16 scalars also need the same
                // visible characters.
                if (signatures[p][j].scalars contentEquals signatures[p][i].scalars &&
                    columnsAgree(lines[i], lines[j], 0.85f) &&
                    sitInPlace(lines[i], lines[j]) &&
                    (signatures[p][i].count >= 16 || sameCharacters(lines[i].text, lines[j].text))
                ) {
                    twins[p].add(j)
                }
            }
        }
    }

    // Snapshot taken before shadows are merged in; it is what gets returned and what overprint
    // checks treat as gone.
    val twinFrozen = twins.map { it.toSet() }
    val shadows = pages.map { HashSet<Int>() }
    val spared = pages.map { HashSet<Int>() }
    for (p in pages.indices) {
        // Same-page shadows land in shadows[p] as a side effect; pairs come back only for anchors
        // with at least 16 scalars.
        val pairs = shadowPairs(pages[p], signatures[p], twins[p], shadows[p])
        // The previous page's dropped set is its twins plus kept shadows. Rejected or spared
        // shadows were already cleared from shadows[p - 1].
        val crossTallies = if (p > 0) {
            crossPageShadowPairs(
                pages[p - 1], signatures[p - 1], twins[p - 1] union shadows[p - 1],
                pages[p], signatures[p], twins[p], shadows[p],
            )
        } else {
            emptyList()
        }
        // Only lines that can vote count toward the share the pairs must explain.
        val eligible = pages[p].indices.count { it !in twins[p] && canVote(pages[p][it], signatures[p][it]) }
        // Example: 20 eligible lines, 2 pairs and 1 cross pair give total 3 but explained 5, below
        // 7, so this page's shadows are cleared.
        val explained = 2 * pairs.size + crossTallies.size
        val total = pairs.size + crossTallies.size
        if (total < 3 || explained < 0.35 * eligible) {
            shadows[p].clear()
            continue
        }
        // Overprint is tested against lines outside the twin snapshot, so a shadow lying on its
        // own partner counts.
        val overprinted = pairs.count {
            isOverprinted(it.first, pages[p], twinFrozen[p]) || isOverprinted(it.second, pages[p], twinFrozen[p])
        } + if (p > 0) {
            crossTallies.count {
                isOverprinted(it.first, pages[p - 1], twinFrozen[p - 1]) ||
                    isOverprinted(it.second, pages[p], twinFrozen[p])
            }
        } else {
            0
        }
        // Example: with total 6, an overprinted count of 2 keeps the shadows dropped, while 1
        // moves them to spared.
        if (overprinted < 2 || overprinted < total / 3.0) {
            spared[p].addAll(shadows[p])
            shadows[p].clear()
        } else {
            // This makes the next page treat kept shadows as gone when it picks cross-page
            // candidates.
            twins[p].addAll(shadows[p])
        }
    }
    return OverlaidLines(
        twinFrozen,
        shadows.map { it.toSet() },
        spared.map { it.toSet() },
    )
}

private fun DocumentStructureEstimator.Companion.strip(
    pages: List<List<Line>>,
    overlaid: OverlaidLines,
): List<List<Line>> = pages.indices.map { p ->
    val gone = overlaid.twins[p] + overlaid.shadows[p]
    // A page with nothing to remove is returned as the same list.
    if (gone.isEmpty()) pages[p] else pages[p].filterIndexed { index, _ -> index !in gone }
}

private fun DocumentStructureEstimator.Companion.canVote(line: Line, signature: OverlaidSignature): Boolean =
    signature.count >= 16 && !isInFixedMarginBand(line)

private fun isInFixedMarginBand(line: Line): Boolean {
    // Top lies above bottom, so y grows upward. Example: pageHeight 800 gives margin 48, and a
    // line with top above 752 or bottom below 48 is in a band.
    val margin = 0.06f * line.pageHeight
    return line.top > line.pageHeight - margin || line.bottom < margin
}

private fun DocumentStructureEstimator.Companion.shadowPairs(
    lines: List<Line>,
    signatures: List<OverlaidSignature>,
    duplicates: Set<Int>,
    shadows: MutableSet<Int>,
): List<Pair<Int, Int>> {
    val pairs = mutableListOf<Pair<Int, Int>>()
    for (i in lines.indices) {
        if (i in duplicates || i in shadows) continue
        // Keys shorter than 4 scalars never anchor a shadow.
        if (signatures[i].count < 4) continue
        if (isInFixedMarginBand(lines[i])) continue
        // A weak anchor can still claim an exact-key copy as a shadow, but it adds no pair to the
        // page vote.
        val strong = signatures[i].count >= 16
        var best = -1
        var bestShare = 0.0
        for (j in i + 1 until lines.size) {
            if (j in duplicates || j in shadows) continue
            if (isInFixedMarginBand(lines[j])) continue
            // Unlike twins, shadows need no vertical closeness: agreeing font sizes and 40% column
            // overlap suffice.
            if (!fontSizesAgree(lines[i], lines[j]) || !columnsAgree(lines[i], lines[j], 0.4f)) continue
            val share = when {
                signatures[j].scalars contentEquals signatures[i].scalars -> 1.0
                // similarity returns either 0 or at least 0.5, because its bar is at least half
                // the shorter key.
                strong && signatures[j].count >= 16 -> similarity(signatures[i], signatures[j], signatures[j])
                else -> continue
            }
            // Strictly greater keeps the earliest j on ties, and an exact key (1.0) beats any
            // partial match.
            if (share >= 0.5 && share > bestShare) {
                bestShare = share
                best = j
            }
        }
        if (best >= 0) {
            // The later line becomes the shadow and is skipped at both loop heads from then on.
            shadows.add(best)
            if (strong) pairs.add(i to best)
        }
    }
    return pairs
}

private fun DocumentStructureEstimator.Companion.crossPageShadowPairs(
    previous: List<Line>,
    previousSignatures: List<OverlaidSignature>,
    previousGone: Set<Int>,
    current: List<Line>,
    currentSignatures: List<OverlaidSignature>,
    currentDuplicates: Set<Int>,
    currentShadows: MutableSet<Int>,
): List<Pair<Int, Int>> {
    val candidates = previous.indices.filter { it !in previousGone && canVote(previous[it], previousSignatures[it]) }
    if (candidates.isEmpty()) return emptyList()
    // Each previous-page line can be claimed by at most one current line.
    val claimed = hashSetOf<Int>()
    val pairs = mutableListOf<Pair<Int, Int>>()
    for (i in current.indices) {
        if (i in currentDuplicates || i in currentShadows) continue
        if (!canVote(current[i], currentSignatures[i])) continue
        var best = -1
        var bestShare = 0.0
        for (k in candidates) {
            if (k in claimed) continue
            if (!fontSizesAgree(previous[k], current[i]) || !columnsAgree(previous[k], current[i], 0.4f)) continue
            // A candidate within 3 units in both top and left is skipped, so copies drawn at the
            // same spot on consecutive pages are not paired.
            if (abs(previous[k].top - current[i].top) <= 3f && abs(previous[k].left - current[i].left) <= 3f) continue
            // The current-page line is the one dropped, so its length raises the required run.
            val share = similarity(previousSignatures[k], currentSignatures[i], currentSignatures[i])
            if (share >= 0.6 && share > bestShare) {
                bestShare = share
                best = k
            }
        }
        if (best >= 0) {
            claimed.add(best)
            currentShadows.add(i)
            pairs.add(best to i)
        }
    }
    return pairs
}

/** True when the line shares its ink band with another surviving line. */
private fun DocumentStructureEstimator.Companion.isOverprinted(
    index: Int,
    lines: List<Line>,
    gone: Set<Int>,
): Boolean = lines.indices.any { it != index && it !in gone && overprints(lines[index], lines[it]) }

/**
 * Example: a smaller font of 10 needs centers within 7.5 and a horizontal overlap of at least 40
 * and at least half the narrower width.
 */
private fun DocumentStructureEstimator.Companion.overprints(a: Line, b: Line): Boolean {
    if (!hasLineBox(a) || !hasLineBox(b)) return false
    val small = minOf(a.fontSize, b.fontSize)
    val overlap = minOf(a.right, b.right) - maxOf(a.left, b.left)
    return abs(a.centerY - b.centerY) <= 0.75f * small &&
        overlap >= 0.5f * minOf(a.width, b.width) &&
        overlap >= 4.0f * small
}

private fun DocumentStructureEstimator.Companion.hasLineBox(line: Line): Boolean {
    val height = line.top - line.bottom
    // A usable box has positive font size and a positive height no taller than twice the font
    // size.
    return line.fontSize > 0f && height > 0f && height <= 2.0f * line.fontSize
}

private fun DocumentStructureEstimator.Companion.sitInPlace(a: Line, b: Line): Boolean =
    if (!hasLineBox(a) || !hasLineBox(b)) {
        val tolerance = 0.35f * maxOf(a.fontSize, b.fontSize)
        abs(a.top - b.top) <= tolerance && abs(a.bottom - b.bottom) <= tolerance
    } else {
        // Example: heights of 12 with centers 4 apart give 0.33, which counts as in place.
        verticalOffset(a, b) <= 0.35f
    }

private fun DocumentStructureEstimator.Companion.sameCharacters(a: String, b: String): Boolean {
    // Whitespace, space characters and code point 0x85 are removed. Case and punctuation must
    // match exactly.
    fun visible(s: String): IntArray =
        s.codePoints()
            .filter { !Character.isWhitespace(it) && !Character.isSpaceChar(it) && it != 0x85 }
            .toArray()
    return visible(a) contentEquals visible(b)
}

/**
 * The key is the lowercased text reduced to code points that pass isSwiftAlphanumeric.
 */
internal fun DocumentStructureEstimator.Companion.overlaidKey(text: String): IntArray =
    text.lowercase()
        .codePoints()
        .filter { isSwiftAlphanumeric(it) }
        .toArray()

private fun DocumentStructureEstimator.Companion.fontSizesAgree(a: Line, b: Line): Boolean {
    val low = minOf(a.fontSize, b.fontSize)
    val high = maxOf(a.fontSize, b.fontSize)
    // Because low must be above 0, both sizes must be positive. Example: 10 and 13 agree (1.3), 10
    // and 14 do not (1.4).
    return low > 0f && high / low <= 1.35f
}

private fun DocumentStructureEstimator.Companion.columnsAgree(a: Line, b: Line, minOverlap: Float): Boolean {
    val overlap = minOf(a.right, b.right) - maxOf(a.left, b.left)
    // Disjoint lines give a negative overlap and fail; widths below 1 count as 1.
    return overlap >= minOverlap * maxOf(1f, minOf(a.width, b.width))
}

private fun DocumentStructureEstimator.Companion.verticalOffset(a: Line, b: Line): Float {
    val bodyHeight = maxOf(abs(a.top - a.bottom), abs(b.top - b.bottom))
    // Infinity makes every threshold comparison fail.
    if (bodyHeight <= 0f) return Float.POSITIVE_INFINITY
    return abs(a.centerY - b.centerY) / bodyHeight
}

private fun DocumentStructureEstimator.Companion.similarity(
    a: OverlaidSignature,
    b: OverlaidSignature,
    dropping: OverlaidSignature,
): Double {
    val shortest = minOf(a.count, b.count)
    if (shortest <= 0) return 0.0
    // The required run grows with the shorter line and with the line being dropped.
    val bar = maxOf(
        20,
        maxOf(
            ceil(0.5 * shortest).toInt(),
            ceil(dropping.count / 3.0).toInt(),
        ),
    )
    // Keys shorter than 20 scalars never match here; only exact key equality can pair them.
    if (shortest < bar) return 0.0

    // Cheap gram count before the quadratic run scan: give up as soon as too few
    // grams can still match.
    val grams = max(1, bar - 7)
    val probe = if (a.grams.size <= b.grams.size) a.grams to b.grams else b.grams to a.grams
    var found = 0
    var probeRemaining = probe.first.size
    for (gram in probe.first) {
        if (gram in probe.second && ++found >= grams) break
        probeRemaining -= 1
        // Stops once even matching every remaining probe gram could not reach the needed count.
        if (found + probeRemaining < grams) return 0.0
    }
    if (found < grams) return 0.0
    val run = longestCommonRun(a.scalars, b.scalars)
    if (run < bar) return 0.0
    // The result is either 0 or between bar/shortest and 1.
    return run.toDouble() / shortest
}

/** Longest common run of `a` and `b` as a share of the shorter one. */
internal fun DocumentStructureEstimator.Companion.commonRunRatio(a: IntArray, b: IntArray): Double {
    val shortest = minOf(a.size, b.size)
    if (shortest <= 0) return 0.0
    // Unlike similarity, there is no minimum run, so short arrays can score 1.0.
    return longestCommonRun(a, b).toDouble() / shortest
}

/** Longest run of identical adjacent scalars shared by `a` and `b` (rolling 2-row DP). */
internal fun DocumentStructureEstimator.Companion.longestCommonRun(a: IntArray, b: IntArray): Int {
    if (a.isEmpty() || b.isEmpty()) return 0
    // previous[j + 1] holds the run length ending at the prior a element and b[j]. Index 0 is
    // never written, so it stays 0.
    var previous = IntArray(b.size + 1)
    var current = IntArray(b.size + 1)
    var best = 0
    for (i in a.indices) {
        val ai = a[i]
        for (j in b.indices) {
            if (ai == b[j]) {
                val value = previous[j] + 1
                current[j + 1] = value
                if (value > best) best = value
            } else {
                // Every cell is rewritten each row, so the swapped-in array needs no clearing.
                // Example: [1,2,3] and [2,3,4] give 2.
                current[j + 1] = 0
            }
        }
        val swap = previous
        previous = current
        current = swap
    }
    return best
}
