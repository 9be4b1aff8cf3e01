package com.bradania.mendeley.diagnostics

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Sends one already-built report and turns the answer into an [DiagnosticUpload.Outcome].
 *
 * Empty and oversized reports are refused before anything is read or sent; which failures are worth
 * retrying is decided in [DiagnosticUpload.outcome].
 */
internal suspend fun sendOutcome(
    zip: File,
    transport: DiagnosticUpload.Transport,
    message: DiagnosticUpload.Message,
    sender: DiagnosticUpload.Sender,
    endpoint: String,
): DiagnosticUpload.Outcome {
    // A missing file also reads as length 0, so it falls into the same refusal as an empty one.
    val size = zip.length()
    if (size == 0L) {
        // A missing or empty report is treated as unreachable.
        return DiagnosticUpload.Outcome.Failed(DiagnosticUpload.Failure.Unreachable)
    }
    // 8_388_608 bytes is 8 MiB; anything larger is refused without being read.
    if (size > 8_388_608L) {
        // Checked before reading: an oversized report is never read into memory.
        return DiagnosticUpload.Outcome.Failed(DiagnosticUpload.Failure.TooLarge)
    }
    return try {
        val answer = transport.post(
            DiagnosticUpload.request(DiagnosticUpload.body(zip.readBytes(), message, sender), endpoint),
        )
        // Any answer that arrived, whatever its status, is classified by outcome rather than here.
        DiagnosticUpload.outcome(answer.status, answer.body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Could not be transported at all, so nothing was handed over.
        DiagnosticUpload.Outcome.Failed(DiagnosticUpload.Failure.Unreachable)
    }
}
