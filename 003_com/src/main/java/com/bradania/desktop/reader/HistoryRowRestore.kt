/*
 * Asks the reader state to restore the history entry that has this row's id.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

internal class HistoryRowRestore(
    private val state: ReaderState,
    private val row: AnnotationDocModel.HistoryRow,
) : () -> Unit {
    override fun invoke() {
        state.restoreFromHistory(row.id)
    }
}
