package com.bradania.mendeley.reader

import android.graphics.RectF

/**
 * Text captured on a page: its page-space rectangles plus the extracted
 * text.
 */
class CapturedText(val pageRects: List<RectF>, val text: String)
