/*
 * Wraps a NoteInkSheet's redo step as a suspending callback that takes a coroutine scope.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.ink.NoteInkSheet
import kotlinx.coroutines.CoroutineScope

internal class RedoSheetAction(private val sheet: NoteInkSheet) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sheet.redo()
    }
}
