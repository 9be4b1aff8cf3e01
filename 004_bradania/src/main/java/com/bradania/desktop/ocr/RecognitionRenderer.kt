package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.ocr.DisplayFrame

/**
 * Produce an OCR bitmap for one page together with its display frame.
 */
interface RecognitionRenderer {
    /**
     * Returns null when no image is produced for the page; callers then skip it.
     */
    suspend fun render(pageIndex: Int, maxScale: Float, maxLongSidePx: Int): Pair<OcrImage, DisplayFrame>?
}
