/*
 * Passes an undo straight to the given ink sheet, suspending until it returns.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.ink.NoteInkSheet

internal suspend fun undoNoteInk(sheet: NoteInkSheet) {
    sheet.undo()
}
