package com.bradania.zotero.pdf

import android.graphics.RectF

import kotlin.Pair
import kotlin.comparisons.compareBy

/** Substrings of font names that mark a bold face. */
val BOLD_FONT_MARKERS = listOf("bold", "cmbx", "sfbx", "cmssbx", "medi", "black", "heavy")

/**
 * The baseline most glyphs sit on, given each glyph as its baseline and size, binned to quarter units.
 * Null when no glyph has a baseline.
 */
internal fun mostCommonBaseline(glyphs: List<Pair<Float, Float>>): Float? = glyphs
    .mapNotNull { (bottom, size) ->
        if (bottom.isNaN()) {
            // Glyphs without a position have no baseline to vote for.
            null
        } else {
            // Binning by quarter units lets baselines within an eighth of a unit vote together, so
            // 12.1 and 12.2 both land in bin 49 and report 12.25.
            Math.round(bottom * 4) to (bottom to size.coerceAtLeast(0f))
        }
    }.groupBy({ it.first }, { it.second })
    // Most glyphs win, then the larger glyph size, then the lower baseline.
    .maxWithOrNull(compareBy({ it.value.size }, { it.value.maxOf { (_, size) -> size } }, { -it.key }))
    ?.let { it.key / 4f }

/** The type size of a character box, taking its height as 1.2 times the size. */
internal fun nominalSize(rect: RectF): Float = (rect.top - rect.bottom) / 1.2f
