/*
 * Holds the marker tool's Compose state for the reading view: whether it is armed, the live stroke
 * trail, and a timed notice. toggle arms the tool only after the Paywall check passes, and disarm
 * resets all three values. foundNothing shows the notice and launches a coroutine in the given
 * scope that clears it after four seconds. noticeJob holds the one pending timer, so a new notice
 * cancels the old timer.
 */
package com.bradania.desktop.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marker state: whether the marker tool is armed, the marker stroke's points,
 * and the transient “nothing to highlight” notice.
 */
internal class ReadingMarker(
    private val state: ReaderState,
    private val scope: CoroutineScope,
    private val onArm: () -> Unit,
) {
    var armed by mutableStateOf(false)
        private set

    /** The live marker stroke's points, in the scroll container's coordinates. */
    var trail by mutableStateOf<List<Offset>>(emptyList())
        internal set

    /** Transient status line shown when a stroke finds nothing to highlight, or null. */
    var notice by mutableStateOf<String?>(null)
        private set

    private var noticeJob: Job? = null

    /** Flip the tool. Arming goes through [Paywall], then calls [onArm] and opens the annotation
     *  layer so the marks are shown on the page. */
    fun toggle() {
        if (armed) {
            disarm()
        } else if (Paywall.require(Analytics.PaywallGate.ANNOTATE, freeSurface = state.freeSurface)) {
            onArm()
            // onArm runs before armed is set, so it runs while the tool still reads as disarmed.
            armed = true
            notice = null
            state.showAnnotations()
        }
    }

    /**
     * Also drops any half-drawn stroke and the notice, so re-arming starts clean.
     */
    fun disarm() {
        armed = false
        trail = emptyList()
        notice = null
    }

    /** A stroke that hit nothing still produces a notice, cleared after [NOTICE_MILLIS] unless
     *  it has been replaced in the meantime. */
    internal fun foundNothing() {
        val message = Strings.get("reading.marker.noText")
        notice = message
        // Cancel before relaunching so a stale timer from an earlier stroke cannot clear the fresh
        // notice early.
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(NOTICE_MILLIS)
            // Only the notice this stroke set is cleared; a newer notice with different text stays
            // up. The cancel above already stops earlier timers, so this check guards text
            // replaced by other code.
            if (notice == message) notice = null
        }
    }

    companion object {
        private const val NOTICE_MILLIS = 4_000L

        /** Stroke width for the marker. */
        val WIDTH = 24.dp

        /** Minimum travel for a marker stroke. */
        val MIN_TRAVEL = 6.dp
    }
}
