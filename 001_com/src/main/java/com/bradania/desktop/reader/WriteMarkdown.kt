package com.bradania.desktop.reader

import com.bradania.mendeley.util.AtomicFiles
import java.io.File

/** Writes the Markdown export atomically. */
fun writeMarkdown(md: File, markdown: String): Boolean = AtomicFiles.writeText(md, markdown)
