package com.bradania.mendeley.translation

import kotlin.math.abs

/**
 * Finds blocks on a slide that continue one another line by line, so that they can be treated
 * as a single paragraph.
 */
object SlideTurnedParagraphs {

    private const val MINIMUM_PITCH = 0.7f
    private const val MAXIMUM_PITCH = 1.75f
    private const val MAXIMUM_SIZE_RATIO = 1.2f
    private const val ALIGNMENT = 0.6f

    /** How far right, in line heights, the line after an opening item may start. */
    private const val HANGING_INDENT = 2.5f

    /** Marks at the end of a line that leave it waiting for more. */
    private val CARRIERS = ",;–-—/&".codePoints().toArray().toSet()

    /** Brackets and quotation marks skipped before the first letter. */
    private val OPENERS = "([{“‘\"'「『（【《〈".codePoints().toArray().toSet()

    fun runs(blocks: List<Block>): List<List<String>> {
        val order = blocks.indices.filter { blocks[it].lines.isNotEmpty() }
            .sortedWith { a, b ->
                val la = blocks[a].lines[0]
                val lb = blocks[b].lines[0]
                when {
                    // Larger maxY sorts first, so the order runs top to bottom in PDF space, where
                    // y grows upward.
                    la.maxY != lb.maxY -> lb.maxY.compareTo(la.maxY)
                    la.minX != lb.minX -> la.minX.compareTo(lb.minX)
                    else -> a.compareTo(b)
                }
            }
        val used = HashSet<Int>()
        val out = ArrayList<List<String>>()
        for (start in order) {
            // A block already in a run never starts another, so each block belongs to at most one
            // run.
            if (start in used || !blocks[start].joinable) continue
            val run = arrayListOf(start)
            var current = start
            while (true) {
                val next = nextLine(current, blocks, order)
                // Checking the run itself stops a loop when two blocks point at each other.
                if (next == null || next in used || next in run
                    || !blocks[next].joinable
                    || !continues(blocks[current], blocks[next], run.size == 1)
                ) break
                run += next
                current = next
            }
            // A single block is not a run and stays unused, so a later start can still take it.
            if (run.size >= 2) {
                used += run
                out += run.map { blocks[it].id }
            }
        }
        return out
    }

    /**
     * The topmost block below the last line of block [index] whose first line overlaps that
     * line horizontally.
     */
    fun nextLine(
        index: Int, blocks: List<Block>, order: List<Int>,
    ): Int? {
        val last = blocks[index].lines.lastOrNull() ?: return null
        val lastMiddle = (last.minY + last.maxY) / 2
        return order.filter { candidate ->
            if (candidate == index) return@filter false
            val first = blocks[candidate].lines.firstOrNull() ?: return@filter false
            val middle = (first.minY + first.maxY) / 2
            // A smaller middle means lower on the page, and the widths must share some x range.
            middle < lastMiddle &&
                minOf(first.maxX, last.maxX) > maxOf(first.minX, last.minX)
        }.maxByOrNull { candidate -> (blocks[candidate].lines[0].minY + blocks[candidate].lines[0].maxY) / 2 }
    }

    fun continues(a: Block, b: Block, opensRun: Boolean): Boolean {
        val last = a.lines.lastOrNull() ?: return false
        val first = b.lines.firstOrNull() ?: return false
        val size = minOf(last.height, first.height)
        val longest = maxOf(last.height, first.height)
        // Lines whose heights differ by more than a fifth are taken as different text sizes.
        if (size <= 0f || longest > size * MAXIMUM_SIZE_RATIO) return false
        val pitch = (last.minY + last.maxY) / 2 - (first.minY + first.maxY) / 2
        // With height 10 the centres must be 7 to 17.5 points apart.
        if (pitch < longest * MINIMUM_PITCH || pitch > longest * MAXIMUM_PITCH) return false
        // After an opening item the next line may start up to a hanging indent to the right;
        // otherwise the left edges must line up.
        val aligned = if (opensRun && (a.marked || SlideListItems.opensItem(TranslationText.trimmed(a.text)))) {
            first.minX >= last.minX - longest * ALIGNMENT &&
                first.minX <= last.minX + longest * HANGING_INDENT
        } else {
            abs(first.minX - last.minX) <= longest * ALIGNMENT
        }
        if (!aligned) return false
        val before = TranslationText.trimmed(a.text)
        val after = TranslationText.trimmed(b.text)
        if (before.isEmpty() || after.isEmpty() || b.marked
            || SlideListItems.opensItem(after) || SlideListItems.closesSentence(before)
            || isAddress(after)
        ) return false
        // A line joins only if it starts in lower case or the previous one ends on a carrier mark.
        return opensWithSmallLetter(after)
            || before.codePointBefore(before.length) in CARRIERS
    }

    fun opensWithSmallLetter(text: String): Boolean {
        // Text made only of openers counts as not starting with a small letter.
        val first = text.codePoints().toArray().firstOrNull { it !in OPENERS } ?: return false
        return Character.getType(first) == Character.LOWERCASE_LETTER.toInt()
    }

    fun isAddress(text: String): Boolean {
        val lower = text.lowercase()
        return lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("www.")
    }

    data class Block(
        val id: String,
        val text: String,
        val lines: List<PdfRect>,
        val marked: Boolean = false,
        /** Whether this block may be joined into a run. */
        val joinable: Boolean = true,
    )
}
