/*
 * Sends the paper's notes through sendNotesToMendeley, logs the note count, and returns a fixed
 * done notice.
 */
package com.bradania.desktop.export

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics

/** Sends the paper's notes to Mendeley. */
internal suspend fun PaperExport.sendNotesDone(): HandOffNotice {
    sendNotesToMendeley()
    Analytics.notesSentToMendeley(notes.noteCount)
    return HandOffNotice(Strings.get("export.done.sendNotes"))
}
