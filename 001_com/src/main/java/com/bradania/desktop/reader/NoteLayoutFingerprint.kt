package com.bradania.desktop.reader

import com.bradania.mendeley.observability.LayoutFingerprintReporter
import com.bradania.mendeley.pdf.OpenPdfDocument

import java.util.concurrent.CancellationException

/** Reports the reading-mode layout fingerprint of the opened paper; failures other than cancellation are swallowed. */
internal suspend fun noteLayoutFingerprint(
    document: OpenPdfDocument,
    state: ReaderState,
    envelope: String?,
) {
    // Any failure from the reporter is dropped here, so a broken fingerprint report cannot fail or
    // abort opening the paper.
    try {
        LayoutFingerprintReporter.readingModeOpened(
            document = document,
            fileId = state.paper.fileId,
            envelope = envelope,
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the catch-all, so a cancelled open still stops instead
        // of being swallowed as a report failure.
        throw e
    } catch (_: Throwable) {
        // Observability must never disturb the open.
    }
}
