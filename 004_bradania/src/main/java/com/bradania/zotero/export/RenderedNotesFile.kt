package com.bradania.zotero.export

/** One rendered notes file: the [fileName] to save it under and its [content]. */
data class RenderedNotesFile(val fileName: String, val content: String)
