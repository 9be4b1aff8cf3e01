/*
 * Runs card generation for one paper at a time as a small state machine that Compose can observe.
 * make does all its refusals synchronously, then sets MAKING and launches a coroutine that
 * structures the PDF, reads its paragraphs, asks the provider for a card, stamps a made-at time
 * and keeps the sidecar. phase, refused and providerFailure are the screen's view of the latest
 * run. job ties make to cancel: cancel stops the run, and the run's cancellation branch compares
 * job with its own Job to decide whether it still owns the phase.
 */
package com.bradania.zotero.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.ai.PaperCardAvailability
import com.bradania.mendeley.ai.TextGenerationException
import com.bradania.mendeley.ai.TextGenerator
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the "make this card" action for one paper at a time.
 *
 * The pipeline: structure the file, read its paragraphs on the default dispatcher, build the
 * card with the generator's model, then write the per-paper sidecar through [keeper].
 *
 * Contract: `make` returns false when it cannot begin (the paper keeps no card; a card already
 * running; no readable file on disk; the gate refuses) — and only a successful keep moves the
 * phase back to IDLE, any other outcome ends in FAILED.
 */
class PaperCardMaker(
    private val gate: () -> Boolean,
    private val structure: suspend (File) -> ByteArray,
    private val generator: () -> TextGenerator?,
    private val keeper: PaperCardSidecar.Keeper,
    private val made: () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // FAILED stays until the next make starts; IDLE follows both a kept card and a cancelled run.
    enum class Phase { IDLE, MAKING, FAILED }

    // Compose state, so the UI recomposes on each change; only make's coroutine and cancel write
    // it.
    var phase by mutableStateOf(Phase.IDLE)
        private set

    /** The generation failed with [TextGenerationException.Reason.REFUSED]. */
    var refused by mutableStateOf(false)
        private set

    /** Any other failure, translated for display; null when the failure was a refusal. */
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        private set

    // The most recently launched run; cancel nulls it, and the cancellation branch checks it by
    // identity.
    private var job: Job? = null

    /**
     * Begin one card. False = nothing started. True = now MAKING; the work runs in [scope].
     * A past failure is not sticky: calling again after FAILED is a fresh make.
     */
    fun make(
        scope: CoroutineScope,
        paper: PaperCardSidecar.Paper,
        previous: PaperCardSidecar.SidecarCard? = null,
        /** Fires only after the sidecar is kept. */
        onKept: () -> Unit = {},
    ): Boolean {
        // One running make at a time.
        if (phase == Phase.MAKING) return false
        // Every early false returns before any state is written, so a FAILED phase and its
        // messages stay visible.
        val pdf = paper.pdf ?: return false
        // Checked before the gate so a paper that cannot be made never consults it.
        if (!paper.keepsCard || !pdf.isFile) return false
        // Nothing starts unless the gate allows it.
        if (!gate()) return false

        // Set before launching so a second make called right away is turned back by the MAKING
        // check. It also clears the previous failure's display state.
        phase = Phase.MAKING
        refused = false
        providerFailure = null

        // make returns true before any of this work runs; the outcome arrives later through phase
        // and onKept.
        job = scope.launch {
            // Closed after the run if it is AutoCloseable.
            val provider = generator()
            var kept = false
            try {
                val reply = structure(pdf)
                // Paragraph reading runs off the caller's dispatcher.
                val paragraphs = withContext(Dispatchers.Default) {
                    PaperCardBuilder.paragraphs(reply)
                }
                // A null provider skips only this step: structure and paragraph reading still run,
                // and the null card then ends the run in FAILED.
                val card = provider?.let { PaperCardBuilder.card(paragraphs, it) }
                // Made-at time from now and the previous card's time, if any.
                val madeAt = PaperCardAvailability.madeAt(
                    nowEpochSeconds = now(),
                    previousEpochSeconds = previous?.madeAtEpochSeconds,
                )
                // A null card or a keep that returns false ends in FAILED with no exception. In
                // that case refused stays false and providerFailure stays null.
                kept = card != null && PaperCardSidecar.keep(
                    pdf = pdf,
                    documentId = paper.documentId,
                    groupId = paper.groupId,
                    isSample = paper.isSample,
                    card = card,
                    contentSha1 = paper.contentSha1,
                    keeper = keeper,
                    madeAtEpochSeconds = madeAt,
                )
                phase = if (kept) Phase.IDLE else Phase.FAILED
                // The callbacks run only after phase is IDLE, so they see the make finished.
                if (kept) { made(); onKept() }
            } catch (error: CancellationException) {
                // Only the current make may reset the phase; a newer make owns it otherwise.
                if (job === coroutineContext[Job]) phase = Phase.IDLE
                // Rethrowing lets the coroutine finish as cancelled; the finally block still
                // closes the provider.
                throw error
            } catch (error: Exception) {
                // A refusal is shown through [refused] alone, so it is never also given a
                // providerFailure message.
                refused = (error as? TextGenerationException)?.reason ==
                    TextGenerationException.Reason.REFUSED
                // Example: a TextGenerationException with reason REFUSED gives refused = true and
                // providerFailure = null; any other exception, such as one thrown by structure,
                // gives refused = false and the message from OwnKeyMessage.behind.
                providerFailure = if (refused) null else OwnKeyMessage.behind(error)
                phase = Phase.FAILED
            } finally {
                (provider as? AutoCloseable)?.close()
            }
        }
        return true
    }

    /** Stops the in-flight make; a make that was running goes back to IDLE. */
    fun cancel() {
        job?.cancel()
        // With job nulled, the cancelled run's identity check compares its Job against null and
        // fails, so that run leaves the phase alone and this method's reset is the only one.
        job = null
        // Set here at once because the job's own cancellation branch runs later, on the scope's
        // dispatcher. This keeps the phase from reading MAKING after cancel returns.
        if (phase == Phase.MAKING) phase = Phase.IDLE
    }
}
