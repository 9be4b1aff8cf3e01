package com.bradania.desktop.reader

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.reader.HighlightPenStroke
import com.bradania.mendeley.reader.PdfiumTextUnderStroke
import com.bradania.mendeley.reader.TextCaptureOutcome

/**
 * Captures the text under a pen [stroke] on [pageIndex] through
 * `com.bradania.mendeley.reader.PdfiumTextUnderStroke`, commits it as a marker in [color] through the
 * annotation session, and records the outcome.
 */
internal suspend fun ReaderState.captureMarkerStroke(
    pageIndex: Int,
    stroke: HighlightPenStroke,
    color: Triple<Int, Int, Int>,
) {
    val capturer = PdfiumTextUnderStroke({ document })
    val captured = capturer.capture(pageIndex, listOf(stroke))
    // An empty rect list is treated like no capture at all, so no marker without position is
    // created.
    if (captured == null || captured.pageRects.isEmpty()) {
        markerOutcome = TextCaptureOutcome.NO_SELECTION
        return
    }
    // Each captured rect becomes one position on the same page, so a multi-line capture yields
    // several positions for one marker.
    val positions = captured.pageRects.map { AnnotationPosition.fromPageRect(it, pageIndex) }
    session.edit(CaptureMarkerEdit.captureMarkerEdit(positions, captured, pageIndex, color))
    markerOutcome = TextCaptureOutcome.CREATED
    // Hints are recorded only on a created marker, never on NO_SELECTION.
    HintCenter.featureUsed(HintId.READER_BASICS)
    HintCenter.markupMade()
}
