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
        val edition = DesktopLaTeXFamily.edition
        val marks: CitationMarks? = LaTeXMarks.cited(
            DesktopLaTeXFamily.FolderFiles(DesktopLaTeXFamily.folder(), edition).readCited(),
        )
        // Publishing switches to Main; the marks are tagged with the edition they were read
        // from.
        withContext(Dispatchers.Main) {
            LaTeXFamilyState.publishMarks(marks, edition)
        }
    }
}

/**
 * A reference to [DesktopLaTeXFamily.refreshMarks].
 */
internal fun refreshMarksAction(family: DesktopLaTeXFamily): () -> Unit = family::refreshMarks
