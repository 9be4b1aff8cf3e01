package com.bradania.zotero.pdf

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Finds runs of characters that are drawn but hidden, so they can be masked out.
 *
 * A run is a stretch of member characters that belong together, judged by [isApart]. A run is
 * hidden when more of its characters are hidden than shown.
 */
object HiddenGlyphs {

    /** How far, in font sizes, a glyph may sit off the previous glyph's baseline. */
    const val OFF_ROW_SHARE = 0.5f

    /** How far, in font sizes, a glyph may step back against the writing direction. */
    const val BEHIND_SHARE = 0.25f

    /** The widest gap, in font sizes, allowed after the previous glyph's advance. */
    const val COLUMN_GAP_SHARE = 2.5f

    /**
     * Characters whose clip says hidden, gathered into runs.
     *
     * Returns null when [clip] is missing or too short, when no character is clipped, or when
     * no run turns out hidden.
     */
    fun of(styles: CharStyles, clip: IntArray?): BooleanArray? {
        val n = styles.count
        // The clip holds two ints per character, so it must be at least twice the character count.
        if (clip == null || clip.size < n * 2) return null
        // Skipping the scan when nothing is clipped keeps the common case cheap.
        if ((0 until n).none { GlyphClip.isClipped(clip, it) }) return null
        val mask = BooleanArray(n)
        var any = false
        var start = -1
        var last = -1
        var seen = -1
        var hidden = 0
        var shown = 0

        // Marks the current run when most of it is hidden, then starts a new one.
        fun close() {
            // A tie between hidden and shown leaves the run visible; only a strict majority masks
            // it.
            if (start >= 0 && hidden > shown) {
                for (j in start..last) mask[j] = true
                any = true
            }
            hidden = 0; shown = 0; start = -1
        }

        for (i in 0 until n) {
            if (!isMember(styles, i)) continue
            val textObj = GlyphClip.objectOf(clip, i)
            val isHidden = GlyphClip.isClipped(clip, i)
            // The first member has nothing to compare with and simply opens a run.
            if (seen >= 0) {
                val seenObj = GlyphClip.objectOf(clip, seen)
                val seenHidden = GlyphClip.isClipped(clip, seen)
                // Glyphs of one text object stay in one run while their clipping agrees, or
                // while they sit close enough together.
                val fragmentSplit =
                    textObj >= 0 && textObj == seenObj && (isHidden == seenHidden || !isApart(styles, seen, i))
                // A glyph from another text object, or with no object (negative), always starts a
                // new run.
                if (!fragmentSplit) close()
            }
            if (start < 0) start = i
            last = i
            // Non-member characters between start and last are masked with the run, since the mask
            // covers every index in the range.
            if (isHidden) hidden++ else shown++
            seen = i
        }
        close()
        return if (any) mask else null
    }

    /**
     * Hidden words, gathered from a [word] state per character rather than from the clip:
     * -1 counts as hidden, 1 as shown and 0 as neither.
     *
     * Returns null when [word] or [inForm] is too short, when no character is hidden, or when
     * no run turns out hidden.
     */
    fun ofWords(styles: CharStyles, word: IntArray, inForm: BooleanArray): BooleanArray? {
        val n = styles.count
        if (word.size < n || inForm.size < n) return null
        if ((0 until n).none { word[it] == -1 }) return null
        val mask = BooleanArray(n)
        var any = false
        var start = -1
        var last = -1
        var seen = -1
        var hidden = 0
        var shown = 0
        var lineBreakBetween = false

        fun close() {
            if (start >= 0 && hidden > shown) {
                for (j in start..last) mask[j] = true
                any = true
            }
            start = -1; hidden = 0; shown = 0
        }

        for (i in 0 until n) {
            // A line end always closes the current run at the next member.
            when (styles.unicode(i)) {
                // The line break itself never joins a run; it only flags the next member to close.
                10, 13 -> { lineBreakBetween = true; continue }
            }
            if (!isMember(styles, i)) continue
            val words = word[i]
            if (lineBreakBetween) {
                close()
                // Forgetting the previous glyph stops the next line from comparing with the one
                // before the break.
                seen = -1
                lineBreakBetween = false
            } else if (words != 0 && seen >= 0 && word[seen] != words &&
                (inForm[seen] != inForm[i] || isApart(styles, seen, i))
            ) {
                close()
            }
            if (start < 0) start = i
            last = i
            when {
                words == -1 -> hidden++
                words == 1 -> shown++
            }
            // Neutral glyphs still extend the run's range, so they are masked along with a hidden
            // run.
            if (words != 0) seen = i
        }
        close()
        return if (any) mask else null
    }

    /**
     * Whether a character is visible ink that can take part in a run: not generated, not
     * whitespace or a no-break space, and with a non-empty box.
     */
    private fun isMember(styles: CharStyles, i: Int): Boolean {
        if (styles.isGenerated(i)) return false
        val u = styles.unicode(i)
        // Code points up to 32 cover controls and the plain space; 0x00a0 is listed apart because
        // Character.isWhitespace treats it as non-whitespace.
        if (u <= 32 || Character.isWhitespace(u) || u == 0x00a0) return false
        // PDF boxes put top above bottom, so a zero or inverted height counts as empty.
        return styles.right(i) > styles.left(i) && styles.top(i) > styles.bottom(i)
    }

    /**
     * Whether glyph [b] is too far from glyph [a] to continue its line, measured in font sizes.
     *
     * With origins, [b] is apart when it leaves the baseline, steps back against the writing
     * direction, or jumps too far past the advance of [a]. Without origins, the distance
     * between the box centres decides.
     */
    fun isApart(styles: CharStyles, a: Int, b: Int): Boolean {
        // Using the larger size, floored at 1, keeps tiny or zero sizes from making every gap look
        // wide.
        val size = maxOf(styles.size(a), styles.size(b), 1f)
        // NaN marks a missing origin; a glyph with an origin and one without are always apart.
        val ax = styles.originX(a); val ay = styles.originY(a)
        val bx = styles.originX(b); val by = styles.originY(b)
        val hasA = !ax.isNaN() && !ay.isNaN()
        val hasB = !bx.isNaN() && !by.isNaN()
        if (hasA != hasB) return true
        if (!hasA) {
            val dx = (styles.left(b) + styles.right(b)) / 2 - (styles.left(a) + styles.right(a)) / 2
            val dy = (styles.bottom(b) + styles.top(b)) / 2 - (styles.bottom(a) + styles.top(a)) / 2
            // For example, at size 10 centres more than 35 units apart are apart.
            return hypot(dx, dy) > 3.5f * size
        }
        val along = bx - ax
        val across = by - ay
        return abs(across) > OFF_ROW_SHARE * size ||
            along < -BEHIND_SHARE * size ||
            along - (styles.right(a) - styles.left(a)) > COLUMN_GAP_SHARE * size
    }
}
