/*
 * Hands stored highlight rows to the receiver's land and returns its resulting list unchanged.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.GlyphAddressing
import com.bradania.mendeley.annotations.StoredHighlight

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun GlyphAddressing.landGlyphs(rows: List<StoredHighlight>): List<StoredHighlight> =
    land(rows)
