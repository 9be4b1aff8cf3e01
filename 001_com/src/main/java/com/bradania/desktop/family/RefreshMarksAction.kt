package com.bradania.desktop.family

import com.bradania.family.CitationMarks
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.family.latex.LaTeXMarks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshMarksAction : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Reads cited entries from the folder and edition current at call time, off the main
        // thread.
        val marks: CitationMarks? = LaTeXMarks.cited(
            DesktopLaTeXFamily.FolderFiles(DesktopLaTeXFamily.folder(), DesktopLaTeXFamily.edition).readCited(),
        )
        // Publishing switches to Main; the edition is read again here and may differ from the one
        // used to read.
        withContext(Dispatchers.Main) {
            LaTeXFamilyState.publishMarks(marks, DesktopLaTeXFamily.edition)
        }
    }
}

/**
 * A reference to [DesktopLaTeXFamily.refreshMarks].
 */
internal fun refreshMarksAction(family: DesktopLaTeXFamily): () -> Unit = family::refreshMarks
