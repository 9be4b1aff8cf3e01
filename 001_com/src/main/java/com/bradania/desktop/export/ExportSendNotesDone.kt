package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics

/**
 * Push the loaded paper's notes to Mendeley.
 */
internal class ExportSendNotesDone(
    private val export: PaperExport,
) {
    suspend fun execute(): HandOffNotice {
        // Suspends until the send completes; if it throws, no analytics and no notice follow.
        export.sendNotesToMendeley()
        // Reached only once the send has completed.
        Analytics.notesSentToMendeley(export.notes.noteCount)
        return HandOffNotice(
            Strings.get("export.done.sendNotes"),
        )
    }
}
