/*
 * Copies the outline's Markdown via toClipboard; copied becomes true only when toClipboard returns
 * true, and is never reset here.
 */
package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState

internal suspend fun exportAndCopyMarkdown(outline: NoteOutline, copied: MutableState<Boolean>) {
    val text = exportMarkdown(outline)
    if (toClipboard(text)) copied.value = true
}
