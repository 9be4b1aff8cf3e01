/*
 * Subtracts one from the row's page before going there; a row with a null page does nothing.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

internal class HistoryPageClick(
    private val row: AnnotationDocModel.HistoryRow,
    private val state: ReaderState,
) : () -> Unit {
    override fun invoke() {
        row.page?.let { state.goToPage(it - 1) }
    }
}
