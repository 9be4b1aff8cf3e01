/*
 * Builds a Word document from the outline and its theme citations, using the localized
 * "theme.references" heading, then writes the bytes through writeExport. The returned save flag
 * goes into exported.
 */
package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState
import com.bradania.desktop.export.DocxWriter
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/** Exports the theme as a Word .docx together with its references. */
internal suspend fun exportThemeDocx(
    file: File,
    outline: NoteOutline,
    exported: MutableState<Boolean>,
) {
    val citations = ThemeReferences.citations(outline)
    val bytes = DocxWriter.write(outline, citations, Strings.get("theme.references"))
    val saved = writeExport(file) { it.writeBytes(bytes) }
    exported.value = saved
    // The export event is recorded even when saved is false.
    Analytics.exportCompleted(Analytics.ExportKind.THEME_DOCX)
}
