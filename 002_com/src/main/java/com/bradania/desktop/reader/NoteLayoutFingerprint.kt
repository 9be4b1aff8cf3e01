package com.bradania.desktop.reader

import com.bradania.zotero.observability.LayoutFingerprintReporter
import com.bradania.zotero.pdf.OpenPdfDocument
import java.util.concurrent.CancellationException

/**
 * Layout-drift fingerprint reporting from state the ReaderState already holds
 * (the document, the paper file id, the extracted envelope). Fails open;
 * cancellation still propagates.
 */

internal suspend fun ReaderState.noteLayoutFingerprint(doc: OpenPdfDocument, envelope: String) {
    try {
        LayoutFingerprintReporter.readingModeOpened(doc, paper.fileId, envelope)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still reaches the caller, since the Throwable
        // catch below would otherwise swallow it.
        throw e
    } catch (e: Throwable) {
        // Reporting failures are ignored.
    }
}
