package com.bradania.desktop.reader

import androidx.compose.ui.geometry.Offset
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.annotations.EraserMarkHit
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.ink.InkPoint
import com.bradania.mendeley.ink.StoredStroke
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reading.ReadingInkResolver
import kotlinx.coroutines.Job

/** Paywall-gates a finished stroke and sends it to the session; null when nothing is saved. */
internal fun commitInk(
    state: ReaderState,
    pageIndex: Int,
    points: List<InkPoint>,
    ink: InkPen.Ink,
    weight: InkPen.Weight,
): Job? {
    // Fewer than two samples make no stroke, and a stray tap never triggers the gate.
    if (points.size < 2) return null
    if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) {
        // A refused gate puts the pen away, so later touches do not keep hitting the paywall.
        state.toggleTool(ReaderState.Tool.SELECT)
        return null
    }
    // The hint is offered only for non-local papers, whose ink goes through sync.
    if (!state.paper.isLocal) HintCenter.offer(HintId.HANDWRITING_SYNC)
    return state.session.drawInk(pageIndex, points, ink.wire, weight.points.toDouble())
}

/** Paywall-gates an erase of the strokes [ids], one undoable step per [gesture]; null when refused. */
internal fun eraseInk(state: ReaderState, ids: Collection<String>, gesture: Long): Job? {
    // Erasing is gated like drawing, so a free surface cannot remove ink either.
    if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) {
        state.toggleTool(ReaderState.Tool.SELECT)
        return null
    }
    return state.session.eraseInk(ids, gesture)
}

/** True when a stored stroke passes within [radius] of [point]. */
internal fun touches(stroke: StoredStroke, point: Offset, radius: Float): Boolean {
    val pts = stroke.points
    if (pts.isEmpty()) return false
    // A one-point stroke is a dot, so the test is plain distance to that point.
    if (pts.size == 1) return (pts[0] - point).getDistance() <= radius
    for (i in 1 until pts.size) {
        if (ReadingInkResolver.segmentDistance(point, pts[i - 1], pts[i]) <= radius) return true
    }
    return false
}

/**
 * Deletes the text marks the eraser's [path] (page points, x/y pairs) crossed on [pageIndex], each
 * the way the reader deletes an annotation. Marks are gated like any annotation edit.
 */
internal fun ReaderState.eraseMarksAlong(pageIndex: Int, path: FloatArray, gesture: Long) {
    val ids = EraserMarkHit.crossed(path, pageIndex, annotations.highlights)
    if (ids.isEmpty()) return
    if (!Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = freeSurface)) return
    ids.forEach(::deleteAnnotation)
}
