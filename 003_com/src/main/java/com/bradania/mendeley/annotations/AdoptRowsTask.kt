package com.bradania.mendeley.annotations

import org.json.JSONObject

private class AdoptRowsTask(
    private val updated: ByteArray,
    private val model: AnnotationDocModel,
) {
    /** Parses the updated document into the rows the model adopts. */
    suspend operator fun invoke(): AnnotationDocModel.Rows {
        // Pending count failures are caught here, but errors from parsing highlights or history
        // still propagate.
        return AnnotationDocModel.Rows(
            parseVisibleHighlights(updated),
            model.parseHistory(updated),
            // An unreadable document counts as having no pending changes.
            runCatching { pendingPushCount(JSONObject(String(updated, Charsets.UTF_8))) }
                .getOrElse { 0 },
        )
    }
}
