/*
 * Renders the outline as Markdown and writes it to the file through writeExport. The returned save
 * flag goes into exported, and a Markdown export event is logged in either case.
 */
package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.observability.Analytics
import java.io.File

internal suspend fun exportMarkdownFile(
    file: File,
    outline: NoteOutline,
    exported: MutableState<Boolean>,
) {
    val text = exportMarkdown(outline)
    val saved = writeExport(file) { it.writeText(text) }
    exported.value = saved
    Analytics.exportCompleted(Analytics.ExportKind.THEME_MARKDOWN)
}
