/*
 * Runs the optional hook on the session's ink model, then adds one reading stroke to the session's
 * ink document and pairs the returned string with the identity JSON.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.InkPoint

private class PaperSessionDrawReadingInk(
    private val before: (suspend (InkDocModel) -> Unit)?,
    private val session: PaperSession,
    private val bucket: Long,
    private val identityJson: String,
    private val space: String,
    private val anchorWidth: kotlin.Double?,
    private val points: kotlin.collections.List<InkPoint>,
    private val colorHex: String,
    private val width: kotlin.Double
) {
    suspend fun run(): DrawnInk? {
        // The hook is awaited before the stroke is added, so anything it does to the model is in
        // place first.
        if (before != null) {
            before.invoke(session.ink)
        }
        val s: String? = session.ink.addReadingStroke(bucket, identityJson, space, anchorWidth,
            session.inkDocumentId, points, colorHex, width)
        // A null from addReadingStroke means no DrawnInk is produced, so callers must handle null.
        return if (s != null) DrawnInk(s, identityJson) else null
    }
}
