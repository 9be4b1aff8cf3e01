/*
 * Watches PaperBibliography.revision and notifies the LaTeX family writer on each later change;
 * invoking it suspends for as long as collection runs.
 */
package com.bradania.desktop.family

import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.mendeley.family.latex.LaTeXFamilyWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

internal class RevisionWatcher(
    private val made: LaTeXFamilyWriter,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        snapshotFlow { PaperBibliography.revision }
            .distinctUntilChanged()
            .drop(1)
            .collect {
                made.noteChange()
            }
    }
}
