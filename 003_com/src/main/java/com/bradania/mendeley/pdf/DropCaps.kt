/*
 * Detects decorative initials among a page's line fragments and merges one into the reading line
 * it opens. isDropCap flags a lone oversized letter measured against the page's body size.
 * opensBeside tests whether a fragment sits just right of that initial, close to its top. rowOf
 * scans candidate rows for the highest such fragment, and withLetterInFront prepends the letter to
 * the chosen ReadingLine, shifting its offsets and widening its rect. rowOf depends on
 * opensBeside, and only a row it picks should receive the letter.
 */
package com.bradania.mendeley.pdf

import android.graphics.RectF
import com.bradania.mendeley.pdf.OpenPdfDocument.ReadingLine

/**
 * Recognises decorative initials (drop caps) and folds such a letter into the
 * line of text it opens.
 */
internal object DropCaps {
    /** A one-letter fragment at least this many times the page's body size is a decorative initial. */
    const val MIN_SIZE_RATIO = 2.0f

    /** A piece beside the initial may be at most this fraction of the initial's size. */
    const val WORD_MAX_SIZE_RATIO = 0.6f

    /** Widest gap, in ems of the piece, between the initial and the text it opens. */
    const val WORD_MAX_GAP_EM = 1.0f

    /** How far below the initial's top, in the piece's heights, the piece may start. */
    const val TOP_TOLERANCE = 0.5f

    fun isDropCap(piece: LineFragment, pageSize: Float): Boolean {
        // Trimming lets a letter padded with spaces still count as one character.
        val text = piece.text.trim()
        // A single letter at twice the body size counts; with a body size of 10, a letter of size
        // 20 qualifies.
        return piece.size >= MIN_SIZE_RATIO * pageSize && text.length == 1 && text[0].isLetter()
    }

    fun opensBeside(cap: LineFragment, piece: LineFragment): Boolean {
        // This is an identity check, so the initial never pairs with itself when it appears among
        // the rows.
        if (piece === cap) return false
        // Another oversized glyph is not the text this initial opens.
        if (piece.size > WORD_MAX_SIZE_RATIO * cap.size) return false
        // The gap runs from the initial's right edge to the piece's left edge, and a negative gap
        // means they overlap. For a piece of size 10, gaps from -2.5 to 10 pass.
        val gap = piece.rect.left - cap.rect.right
        // This is positive only when top is numerically above bottom, as the checks below assume.
        val letterHeight = piece.rect.top - piece.rect.bottom
        // A quarter em of overlap is still accepted.
        return gap >= -0.25f * piece.size &&
            gap <= WORD_MAX_GAP_EM * piece.size &&
            piece.rect.top >= cap.rect.top - TOP_TOLERANCE * letterHeight &&
            // The piece must not lie wholly above the initial.
            piece.rect.bottom <= cap.rect.top
    }

    /**
     * Picks the row holding the highest-topped piece that opens beside the initial, or -1 when no
     * piece does.
     */
    fun rowOf(cap: LineFragment, rows: List<List<LineFragment>>): Int {
        var best = -1
        // Starting at negative infinity lets the first matching piece win. Because the comparison
        // is strict, an equal top in a later row does not replace it.
        var bestTop = Float.NEGATIVE_INFINITY
        rows.forEachIndexed { k, row ->
            for (piece in row) {
                if (opensBeside(cap, piece) && piece.rect.top > bestTop) {
                    best = k
                    bestTop = piece.rect.top
                }
            }
        }
        return best
    }

    /**
     * Puts the initial [cap] in front of [line]: the letter is prepended to the
     * text, every text offset moves by its length, and the rect grows to cover
     * the initial's ink.
     */
    fun withLetterInFront(line: ReadingLine, cap: LineFragment): ReadingLine {
        val letter = cap.text.trim()
        // n is the trimmed letter's length, which is 1 for any initial that passed isDropCap.
        val n = letter.length
        val d = line.rect
        // The letter can take the char indices just before the line only when at least n of them
        // exist.
        val before = line.startCharIndex >= n
        // Only the horizontal extent grows; top and bottom stay the line's own.
        val rect = RectF(minOf(cap.rect.left, d.left), d.top, maxOf(cap.rect.right, d.right), d.bottom)
        // Example: startCharIndex 40 becomes 39 for a one-letter initial, while at 0 it stays 0
        // and only the text and math offsets shift.
        return line.copy(
            rect = rect,
            text = letter + line.text,
            startCharIndex = if (before) line.startCharIndex - n else line.startCharIndex,
            mathRuns = line.mathRuns.map { it.copy(textOffset = it.textOffset + n) },
        )
    }
}
