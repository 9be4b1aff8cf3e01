/*
 * Writes a paper card either through the reader's live session for that PDF or to the file. After
 * a file write it looks for a session again, so a paper opened in the meantime still gets the
 * card. With no session at that point, the target goes to the push queue.
 */
package com.bradania.desktop.ai

import com.bradania.desktop.reader.PaperSessions
import com.bradania.zotero.ai.PaperCardSidecar

/**
 * Desktop wiring for the card sidecar.
 *
 * A keep made on a paper the reader holds goes through the live session;
 * otherwise the card is written to the file and the push queue takes over.
 */
class DesktopPaperCardSidecar(
    private val push: PaperCardSidecar.Push,
) : PaperCardSidecar.Writer {
    override suspend fun keep(target: PaperCardSidecar.Target, cardJson: ByteArray): Boolean {
        // Looked up by the PDF file, so only a session open on that same file counts.
        val session = PaperSessions.sessionFor(target.pdf)
        // With a live session the card goes through it and the file is not written here, so the
        // reader's copy and the file do not diverge.
        if (session != null) {
            // The session's own result is returned, and neither the file write nor the push queue
            // is used.
            return session.keepPaperCard(cardJson)
        }
        // The result reflects the file write alone; the later session or queue handoff does not
        // change it.
        val written = PaperCardSidecar.keepInFile(target.pdf, cardJson)
        // A paper that opened while the file write ran takes the card
        // through its session; otherwise the push queue carries it.
        PaperSessions.sessionFor(target.pdf)
            ?.also { it.keepPaperCard(cardJson) }
            ?: push.push(target)
        return written
    }
}
