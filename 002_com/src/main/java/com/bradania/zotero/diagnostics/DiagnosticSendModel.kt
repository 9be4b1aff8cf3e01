/*
 * Holds the diagnostics screen state as Compose-observable fields and runs one upload attempt at a
 * time. send moves the phase to Sending, takes a snapshot of the note and contact, and launches
 * attempt in the given scope. attempt builds the bundle, uploads it with a sender read at that
 * moment, logs the result and returns the next phase. Edits are refused while Sending. Sent is
 * final, while Failed lets send run again with the current text.
 */
package com.bradania.zotero.diagnostics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.DiagnosticLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The diagnostics screen's steps — write the note, send, then sent or retry — as data plus
 * a few functions, so the steps can be driven from a test. While a send is in flight the
 * note and contact are frozen, and once sent the model does not send again.
 *
 * The send runs in [scope]; a finished send is recorded in the diagnostic log, and the
 * outcome itself arrives in [phase]. The temporary bundle file is deleted once its upload
 * finishes, whatever happened.
 */
internal class DiagnosticSendModel(
    private val scope: CoroutineScope,
    private val sender: () -> DiagnosticUpload.Sender,
    private val bundle: suspend () -> File,
    private val upload: suspend (File, DiagnosticUpload.Message, DiagnosticUpload.Sender) -> DiagnosticUpload.Outcome =
        { zip, message, sender -> DiagnosticUpload.send(zip, message, sender) },
) {
    // The phase is Editing before any send and Sending while an attempt runs. It then becomes Sent
    // with the inbox receipt, or Failed with its problem; a Failed phase accepts another send.
    sealed interface Phase {
        data object Editing : Phase
        data object Sending : Phase
        data class Sent(val receipt: String) : Phase
        data class Failed(val problem: Problem) : Phase
    }

    /**
     * Failing to build the bundle is reported apart from failing to send it.
     */
    sealed interface Problem {
        /**
         * Bundle keeps only the exception's simple class name as its cause, not its message.
         */
        data class Bundle(val cause: String) : Problem
        data object TooLarge : Problem
        data object NotSent : Problem
    }

    // Backed by Compose state so the screen recomposes on each change; only this model may set it.
    var phase: Phase by mutableStateOf(Phase.Editing)
        private set
    var note: String by mutableStateOf("")
        private set
    var contact: String by mutableStateOf("")
        private set

    // Both flags are derived from phase, so they cannot disagree with it.
    val sending: Boolean get() = phase == Phase.Sending
    val retrying: Boolean get() = phase is Phase.Failed

    /** Edits mid-send are dropped. */
    fun editNote(text: String) {
        // Text longer than 2000 is cut by limited, so note never holds more than that.
        if (!sending) note = DiagnosticUpload.limited(text, 2000)
    }

    /** One-line, and dropped mid-send like [editNote]. */
    fun editContact(text: String) {
        if (!sending) {
            // Line breaks become spaces before the 200 limit, keeping the contact on one line.
            contact = DiagnosticUpload.limited(
                text.replace('\n', ' ').replace('\r', ' '),
                200,
            )
        }
    }

    /** Starts the send when nothing is in flight and nothing went out. */
    fun send() {
        // A second tap while Sending, or any tap after Sent, is ignored, so at most one upload is
        // in flight and a sent bundle never goes out twice.
        if (sending || phase is Phase.Sent) return
        // Setting Sending before the launch blocks edits and repeat taps at once, before the
        // coroutine has started.
        phase = Phase.Sending
        // The message is taken from the note and contact at this moment; edits are already blocked
        // while Sending, so the upload carries exactly what was on screen.
        val message = DiagnosticUpload.Message(note, contact)
        scope.launch {
            // Phase moves from Sending only here, when the attempt returns, which unfreezes the
            // note and contact and turns the button to retry on failure.
            phase = attempt(message)
        }
    }

    // Returns the phase to show rather than setting it, so only send writes phase from the
    // coroutine.
    private suspend fun attempt(message: DiagnosticUpload.Message): Phase {
        val zip = try {
            bundle()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than turned into Failed, so a cancelled scope stops
            // the coroutine instead of reporting a bundle problem to the screen.
            throw cancelled
        } catch (failure: Exception) {
            // A failed bundle ends the attempt as a failure instead of leaving the phase at Sending.
            val cause = failure::class.java.simpleName
            // The failure is logged with the same class name that the Bundle problem carries.
            DiagnosticLog.recordFailure("diagnostics", "bundle failed", cause)
            return Phase.Failed(Problem.Bundle(cause))
        }
        // This try covers only the upload part, so the finally deletes the zip only once a bundle
        // was built; a failed bundle leaves no file to delete.
        return try {
            // The size is read before the upload because the finally block deletes the file, so
            // the log line can still report the byte count.
            val bytes = zip.length()
            // sender() is called once per attempt, here, after the bundle was built.
            when (val outcome = upload(zip, message, sender())) {
                is DiagnosticUpload.Outcome.Sent -> {
                    DiagnosticLog.record(
                        "diagnostics",
                        "bundle sent · ${outcome.receipt} · $bytes bytes",
                    )
                    // Sent is terminal: send ignores any further taps, so this receipt stays the
                    // final state.
                    Phase.Sent(outcome.receipt)
                }
                is DiagnosticUpload.Outcome.Failed -> {
                    DiagnosticLog.recordFailure(
                        "diagnostics",
                        "bundle not sent",
                        DiagnosticUpload.logDetail(outcome.failure, bytes),
                    )
                    // Only the TooLarge upload failure is told apart; every other upload failure
                    // shows as NotSent.
                    Phase.Failed(
                        if (outcome.failure == DiagnosticUpload.Failure.TooLarge) Problem.TooLarge else Problem.NotSent,
                    )
                }
            }
        } finally {
            // The temporary bundle is deleted whether or not the upload succeeded.
            zip.delete()
        }
    }
}
