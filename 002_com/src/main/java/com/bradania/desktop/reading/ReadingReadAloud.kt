/*
 * Wraps an optional ReadAloudVoice in a ReadAloudController and adds what the reading view needs:
 * choosing where to start, turning skips into reveal requests, screen-reader rules and a timed
 * notice. Without a voice, controller is null, every action returns without effect, and available,
 * isActive and isPlaying read false. toggle builds blocks from the current items each time it
 * starts a session. The screen-reader methods call interrupt so engine speech gives way to the
 * screen reader. revealRequests and notice are Compose state for the view to observe.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.reading.ReadAloudBlock
import com.bradania.mendeley.reading.ReadAloudController
import com.bradania.mendeley.reading.ReadAloudSentence
import com.bradania.mendeley.reading.ReadAloudSpan
import com.bradania.mendeley.reading.ReadAloudVoice
import com.bradania.zotero.ui.AppPrefs
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Read-aloud for the desktop Reading view: the shared [ReadAloudController]
 * adapted to this screen.
 */
class ReadingReadAloud(
    private val items: () -> List<ReadingItem>,
    private val scope: CoroutineScope,
    /**
     * The live voice engine. `null` leaves read-aloud unavailable.
     */
    private val voice: ReadAloudVoice? = ReadAloudVoices.factory(),
) {
    /**
     * The saved rate seeds the controller, and the callback passes the rates it reports to
     * AppPrefs.updateReadAloudRate.
     */
    val controller: ReadAloudController? = voice?.let { live ->
        ReadAloudController(live, AppPrefs.readAloudRate) { AppPrefs.updateReadAloudRate(it) }
    }

    /**
     * Whether read-aloud can be offered at all: a voice engine is wired and,
     * for a desktop voice, reports itself available.
     */
    val available: Boolean
        get() {
            // Without a controller nothing can be offered, whatever the voice reports.
            if (controller == null) return false
            // A non-desktop voice counts as available once a controller exists; only a desktop
            // voice is asked again on every read.
            return voice !is DesktopVoice || voice.available
        }

    val isActive: Boolean get() = controller?.isActive ?: false

    val isPlaying: Boolean
        get() = controller?.state == ReadAloudController.State.PLAYING

    val current: ReadAloudSentence? get() = controller?.current

    /** Highlight spans of [item] in the sentence being read. */
    fun spansIn(item: ReadingItem): List<ReadAloudSpan> =
        current?.spans.orEmpty().filter { it.blockId == item.id }

    /**
     * Pauses or resumes an active session; otherwise starts reading from the
     * top visible item, or from the selection caret when it resolves to an item.
     */
    fun toggle(topIndex: Int, selection: ReadingColumnSelection?) {
        // With no voice engine every control here does nothing, so the view needs no separate null
        // checks.
        val live = controller ?: return
        // An active session only pauses or resumes and never restarts, so the caret and the scroll
        // position are ignored until it stops.
        if (live.isActive) {
            live.togglePause()
            return
        }
        // Items are read again at each start, so the blocks and both start ids refer to the list
        // as it is now.
        val rows = items()
        // The caret position, as (item id, offset), while it still resolves to an item.
        val at = selection?.start?.let { caret ->
            rows.getOrNull(caret.itemIndex)?.let { it.id to caret.offset }
        }
        // A negative top index is clamped to the first row; an index past the end gives a null
        // start, and the controller picks the start itself.
        val from = rows.getOrNull(topIndex.coerceAtLeast(0))?.id
        // blocks gives one block per row, in row order, keyed by item id, so from and at name
        // blocks by the same ids.
        val started = live.start(blocks(rows), from, at)
        // A reveal is requested only when reading really started; an empty or unreadable document
        // shows a short notice instead.
        if (started) revealRequests += 1 else say(Strings.get("reading.readAloud.nothingToRead"))
    }

    /**
     * Each skip goes through skip, which calls the controller and then bumps revealRequests.
     */
    fun previousSentence() = skip(ReadAloudController::previousSentence)

    fun nextSentence() = skip(ReadAloudController::nextSentence)

    fun previousParagraph() = skip(ReadAloudController::previousParagraph)

    fun nextParagraph() = skip(ReadAloudController::nextParagraph)

    fun togglePause() {
        controller?.togglePause()
    }

    fun changeRate(rate: Float) {
        controller?.changeRate(rate)
    }

    fun stop() {
        controller?.stop()
    }

    /**
     * Whether a screen reader is running.
     */
    var screenReader by mutableStateOf(false)
        private set

    /**
     * Whether keyboard focus sits inside the control bar. Key presses there
     * don't interrupt playback while a screen reader runs.
     */
    var barFocused by mutableStateOf(false)

    /** Stop speaking now. */
    fun interrupt() {
        controller?.interrupt()
    }

    /**
     * Reconcile with the reader's live state: switching it on silences any
     * engine audio still playing.
     */
    fun updateScreenReader(running: Boolean) {
        // Interrupts only when the reader turns on, not on every repeated report that it is still
        // running, so an idle update never cuts speech.
        if (running && !screenReader) interrupt()
        screenReader = running
    }

    /**
     * A key press outside the control bar stops playback while a screen
     * reader runs.
     */
    fun keyPressed() {
        // Keys pressed inside the control bar are exempt, so its own buttons can be worked without
        // silencing playback.
        if (screenReader && isPlaying && !barFocused) interrupt()
    }

    /**
     * Focus left the reading view; with a screen reader running, speech stops.
     */
    fun focusLeft() {
        if (screenReader) interrupt()
    }

    /**
     * Incremented whenever the reading column should reveal the current
     * sentence: when playback starts and on every user skip.
     */
    var revealRequests by mutableIntStateOf(0)
        private set

    /**
     * Because skip is inline, the member references passed in by the skip methods become direct
     * calls.
     */
    private inline fun skip(action: ReadAloudController.() -> Unit) {
        val live = controller ?: return
        // Every skip requests a reveal, even when the cursor could not move.
        live.action()
        // The counter grows after the action, so observers reveal the sentence the cursor has just
        // moved to.
        revealRequests++
    }

    private var noticeJob: Job? = null

    /** Brief, transient notice, cleared after [NOTICE_MILLIS]. */
    var notice: String? by mutableStateOf(null)
        private set

    private fun say(text: String) {
        notice = text
        // A new notice cancels the previous timer, so an older timer cannot clear the newer text
        // early.
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(NOTICE_MILLIS)
            // Clears only its own text, so an identical notice set again in the meantime still has
            // its full time.
            if (notice == text) notice = null
        }
    }

    companion object {
        /**
         * Matches the marker's notice span of four seconds.
         */
        private const val NOTICE_MILLIS = 4_000L

        /** One read-aloud block per reading item, in order. */
        fun blocks(rows: List<ReadingItem>): List<ReadAloudBlock> =
            rows.map { ReadAloudBlock(it.id, it.type, it.text, it.continuesIntoNext) }

        /** Current speed as a display string: 1.25 -> "1.25×", 1.0 -> "1×". */
        fun rateText(rate: Float): String {
            // A new formatter is built on every call, so it always uses the current
            // Strings.locale.
            val format = NumberFormat.getNumberInstance(Strings.locale).apply {
                minimumFractionDigits = 0
                maximumFractionDigits = 2
            }
            // Grouping and decimal marks follow the UI locale, for example 1.5 gives "1,5×" in a
            // comma locale, and whole numbers show no decimals.
            return format.format(rate.toDouble()) + "\u00D7"
        }
    }
}
