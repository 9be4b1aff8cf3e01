package com.bradania.desktop.companion

import com.bradania.desktop.companion.DocumentFormat
import java.io.File
import kotlin.io.extension

/**
 * The kinds of file a console tab can open: PDF, the [DocumentFormat] documents and plain-text
 * notes. Everything else is [UNSUPPORTED].
 */
internal enum class CompanionKind {
    PDF,
    DOCUMENT,
    NOTE,
    UNSUPPORTED,
    ;

    /** True for documents and notes. */
    val isCompanion: Boolean
        get() = this == DOCUMENT || this == NOTE

    companion object {
        private val noteExtensions = setOf("txt", "md", "markdown", "text")

        /** Extensions of every supported kind: PDF, then the document formats, then notes. */
        val openable: List<String> =
            listOf("pdf") + DocumentFormat.entries.flatMap { it.extensions } + noteExtensions

        fun of(file: File): CompanionKind {
            // Lowercased so "PDF" and "Md" match; a file with no extension gives "" and ends up
            // UNSUPPORTED.
            val extension = file.extension.lowercase()
            return when {
                extension == "pdf" -> PDF
                // Document formats are checked before note extensions, so an extension claimed by
                // both is a DOCUMENT, never a NOTE.
                DocumentFormat.of(file) != null -> DOCUMENT
                extension in noteExtensions -> NOTE
                else -> UNSUPPORTED
            }
        }
    }
}
