package com.bradania.desktop.reader

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.reader.PageBox
import com.bradania.mendeley.reader.PdfiumTextUnderRects
import com.bradania.mendeley.reader.TextCaptureOutcome

/** Marker tool path — the quick-highlight stroke, snapped to the characters
 *  it crosses; a stroke over no text creates nothing. */
internal suspend fun ReaderState.captureMarkerStroke(
    pageIndex: Int,
    rect: PageBox,
    color: Triple<Int, Int, Int>,
) {
    // The lambda hands over the current document at capture time rather than a copy taken now.
    val capture = PdfiumTextUnderRects({ document }).capture(pageIndex, listOf(rect))
    // A null capture or one with no page rects means the stroke crossed no text, so nothing is
    // added.
    if (capture == null || capture.pageRects.isEmpty()) {
        markerOutcome = TextCaptureOutcome.NO_SELECTION
        return
    }
    val positions = capture.pageRects.map { AnnotationPosition.fromPageRect(it, pageIndex) }
    // Positions and rects both come from the same snapped capture, one position per page rect.
    session.edit {
        it.add(
            kind = "highlight",
            positions = positions,
            text = capture.text,
            pageIndex = pageIndex,
            pageRects = capture.pageRects,
            colorRGB = color,
        )
    }
    // The outcome is set only after the edit is submitted.
    markerOutcome = TextCaptureOutcome.CREATED
    // Marker strokes count as markup for the hints.
    HintCenter.featureUsed(HintId.READER_BASICS)
    HintCenter.markupMade()
}
