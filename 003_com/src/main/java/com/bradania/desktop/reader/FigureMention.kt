package com.bradania.desktop.reader

import android.graphics.RectF

/**
 * A figure reference located on a page's text layer, pointing at [targetRegion] on [targetPage].
 * [caption] is the caption text when known and null when only the label resolved.
 */
data class FigureMention(
    val pageIndex: Int,
    val rect: RectF,
    val label: String,
    val targetPage: Int,
    val targetRegion: RectF,
    /** Caption text, or null when only the label resolved. */
    val caption: String?,
    /** Figure id of the caption. */
    val captionId: String,
)
