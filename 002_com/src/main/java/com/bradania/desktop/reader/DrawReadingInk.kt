package com.bradania.desktop.reader

import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocModel
import com.bradania.mendeley.ink.InkPoint
import com.bradania.zotero.reading.ReadingInkStart

/**
 * Commits one reading-ink stroke: runs the optional [before] step on the ink
 * model, takes the start record for the stroke, then adds the stroke with the
 * start record's identity and basis and the given [card].
 *
 * Null out when the ink model reports no stroke id for the added stroke.
 */
internal class DrawReadingInk(
    private val session: PaperSession,
    private val before: (suspend (InkDocModel) -> Unit)?,
    private val start: (InkDocModel) -> ReadingInkStart.Start,
    private val bucket: Long,
    private val space: String,
    private val anchorWidth: Double?,
    private val points: List<InkPoint>,
    private val colorHex: String,
    private val width: Double,
    private val card: InkDeviceRecord.Card?,
) {
    suspend operator fun invoke(): DrawnInk? {
        // The before step runs first so the start record is taken from the model as that step left
        // it.
        before?.invoke(session.ink)
        val begun = start(session.ink)
        // A null stroke id from the model makes the whole call return null; the identity JSON is
        // kept beside the id.
        return session.ink.addReadingStroke(
            bucket,
            begun.identityJson,
            space,
            anchorWidth,
            session.inkDocumentId,
            points,
            colorHex,
            width,
            begun.basisJson,
            begun.deviceBasisJson,
            card,
        )?.let { DrawnInk(it, begun.identityJson) }
    }
}
