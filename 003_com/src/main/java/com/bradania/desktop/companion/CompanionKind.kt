package com.bradania.desktop.companion

import java.io.File

/**
 * How a companion file is rendered in the sidebar, and whether it can be rendered at all.
 */
enum class CompanionKind {
    /** Portable Document Format. */
    PDF,

    /** A format recognised by [DocumentFormat]. */
    DOCUMENT,

    /** A plain-text note (`.txt`, `.md`, `.markdown`, `.text`). */
    NOTE,

    /** Anything the sidebar cannot open. */
    UNSUPPORTED;

    /** True for [DOCUMENT] and [NOTE]. */
    val isCompanion: Boolean get() = this == DOCUMENT || this == NOTE

    companion object {
        private val noteExtensions = setOf("txt", "md", "markdown", "text")

        /**
         * File extensions the sidebar can open: PDF, every [DocumentFormat] extension and the note
         * extensions.
         */
        val openable: List<String> =
            listOf("pdf") + DocumentFormat.entries.flatMap { it.extensions } + noteExtensions

        /**
         * Checks run in order, so a file matching both a document format and a note extension
         * becomes DOCUMENT; "pdf" is tested first and never reaches DocumentFormat.
         */
        fun of(file: File): CompanionKind {
            // Lowercased so "Notes.MD" counts as a note; a file with no dot has an empty extension
            // and ends up UNSUPPORTED unless DocumentFormat matches it.
            val extension = file.extension.lowercase()
            return when {
                extension == "pdf" -> PDF
                DocumentFormat.of(file) != null -> DOCUMENT
                extension in noteExtensions -> NOTE
                else -> UNSUPPORTED
            }
        }
    }
}
