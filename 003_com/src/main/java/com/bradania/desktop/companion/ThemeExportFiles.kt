package com.bradania.desktop.companion

import com.bradania.desktop.i18n.Strings
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The theme as Markdown, its citation clusters rendered and its references list appended. */
internal suspend fun exportMarkdown(outline: NoteOutline): String =
    ThemeExport.markdown(outline, ThemeReferences.citations(outline), Strings.get("theme.references"))

/** Runs [write] on [file] off the UI thread; true when it finished without an error. */
internal suspend fun writeExport(file: File, write: (File) -> Unit): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        file.parentFile?.mkdirs()
        write(file)
    }.isSuccess
}

/** Puts [text] on the system clipboard; true on success. */
internal fun toClipboard(text: String): Boolean = runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}.isSuccess
