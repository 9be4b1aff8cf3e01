package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.DisplayFrame
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * The reference [RecognitionRenderer]: render out of the document this page source reads, through
 * [overDoc], and wrap the pixels as an [OcrImage].
 */
internal class OverRecognitionRenderer(
    private val lock: Mutex,
    private val closed: Ref.BooleanRef,
    private val document: Ref.ObjectRef<OpenPdfDocument?>,
    private val open: suspend () -> OpenPdfDocument,
) : RecognitionRenderer {

    override suspend fun render(
        page: Int,
        scale: Float,
        side: Int,
    ): Pair<OcrImage, DisplayFrame>? {
        // Goes through overDoc so the render shares the one open document and its Mutex with the
        // page and text counts.
        val doc = overDoc(lock, closed, document, open)
        // A null render means the page gives nothing to recognise, so no image is built.
        val (bgra, frame) = doc.renderForRecognition(page, scale, side) ?: return null
        // The frame's pixel size must match the buffer, or OcrImage rejects it.
        return OcrImage(bgra, frame.widthPx, frame.heightPx) to frame
    }
}
