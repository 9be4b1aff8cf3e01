package com.bradania.desktop.reader

import android.graphics.RectF
import com.bradania.zotero.reading.citation.CitationMention

/** A figure/table citation hyperlink in a page: where to draw it, and where it goes. */
data class FigureMention(
    val pageIndex: Int,
    val rect: RectF,
    val label: String,
    val targetPage: Int,
    val targetRegion: RectF,
    val caption: String?,
    val captionId: String,
    val kind: CitationMention.Kind = CitationMention.Kind.CAPTION,
)
