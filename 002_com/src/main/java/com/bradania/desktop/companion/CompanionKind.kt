/*
 * Sorts a file by its lowercased extension into PDF, a DocumentFormat document, a plain-text note
 * or unsupported, and lists every extension that can be opened.
 */
package com.bradania.desktop.companion

import com.bradania.zotero.companion.DocumentFormat
import java.io.File
import java.util.Locale

/** How a companion file is handled, chosen by its extension. */
enum class CompanionKind {
    PDF, DOCUMENT, NOTE, UNSUPPORTED;

    /**
     * PDF is left out, so only documents and notes count as companions.
     */
    val isCompanion: Boolean
        get() = this == DOCUMENT || this == NOTE

    companion object {
        private val noteExtensions = setOf("txt", "md", "markdown", "text")

        val openable: List<String> =
            listOf("pdf") + DocumentFormat.entries.flatMap { it.extensions } + noteExtensions

        fun of(file: File): CompanionKind {
            val extension = file.extension.lowercase(Locale.ROOT)
            return when {
                extension == "pdf" -> PDF
                // This check runs before the note set, so an extension that a DocumentFormat
                // claims becomes DOCUMENT.
                DocumentFormat.of(file) != null -> DOCUMENT
                extension in noteExtensions -> NOTE
                else -> UNSUPPORTED
            }
        }
    }
}
