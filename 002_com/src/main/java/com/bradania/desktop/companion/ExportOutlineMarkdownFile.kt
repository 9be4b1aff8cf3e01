package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState

import com.bradania.desktop.companion.NoteOutline
import com.bradania.zotero.observability.Analytics

import java.io.File

/**
 * Writes [outline]'s Markdown to [file] and sets [exported] to whether the write succeeded.
 */
internal suspend fun exportMarkdownFile(
    file: File,
    outline: NoteOutline,
    exported: MutableState<Boolean>,
) {
    val markdown = exportMarkdown(outline)
    val written = writeExport(file) { it.writeText(markdown) }
    // The flag receives the result either way, so a failed write sets it to false.
    exported.value = written
    // The completion event is sent even when the write failed, since it is recorded after the
    // result regardless of its value.
    Analytics.exportCompleted(Analytics.ExportKind.THEME_MARKDOWN)
}
