package com.bradania.desktop.companion

import androidx.compose.runtime.MutableState

import com.bradania.desktop.companion.NoteOutline

/**
 * Copies [outline]'s Markdown to the clipboard. On success [copied] flips.
 */
internal suspend fun exportAndCopyMarkdown(
    outline: NoteOutline,
    copied: MutableState<Boolean>,
) {
    val markdown = exportMarkdown(outline)
    // The flag is set only when the clipboard write reports success; a failed copy leaves it as it
    // was.
    if (toClipboard(markdown)) copied.value = true
}
