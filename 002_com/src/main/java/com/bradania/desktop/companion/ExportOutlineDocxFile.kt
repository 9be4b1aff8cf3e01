package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.companion.NoteOutline
import com.bradania.desktop.export.DocxWriter
import com.bradania.zotero.observability.Analytics

import java.io.File

/**
 * Writes [outline]'s Word document, with its references, to [file] and sets [exported]
 * to whether the write succeeded.
 */
internal suspend fun exportThemeDocx(
    file: File,
    outline: NoteOutline,
    exported: MutableState<Boolean>,
) {
    // References are gathered from the outline first because the writer needs them to build the
    // references section.
    val citations = ThemeReferences.citations(outline)
    // The whole document is built in memory before the file is touched, so a failure here leaves
    // the file unwritten.
    val bytes = DocxWriter.write(outline, citations, Strings.get("theme.references"))
    val written = writeExport(file) { it.writeBytes(bytes) }
    exported.value = written
    // Recorded after the result regardless of success, same as the Markdown export.
    Analytics.exportCompleted(Analytics.ExportKind.THEME_DOCX)
}
