/*
 * Passes anchor subjects and a sha1 string straight to the receiver's plan, returning its glyph
 * address entries as is.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnchorGlyphAddress
import com.bradania.mendeley.annotations.AnchorSubject
import com.bradania.mendeley.annotations.GlyphAddressing

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun GlyphAddressing.planGlyphEntries(
    subjects: List<AnchorSubject>,
    sha1: String,
): List<AnchorGlyphAddress.Entry> = plan(subjects, sha1)
