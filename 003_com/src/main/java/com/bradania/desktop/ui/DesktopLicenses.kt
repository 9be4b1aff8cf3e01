package com.bradania.desktop.ui

import java.io.File

/**
 * Locates the bundled license texts on disk and reads them for a
 * [DesktopLicensedComponent].
 */
object DesktopLicenses {
    /** Candidate on-disk roots, in lookup order. */
    fun roots(): List<File> =
        listOfNotNull(
            System.getProperty("bradania.nativeDir"),
            System.getProperty("compose.application.resources.dir"),
            File("native").absolutePath,
            File("desktop").absolutePath,
            File(".").absolutePath,
        ).map(::File)

    /**
     * The on-disk [File] for [relative], or `null` when no on-disk copy is present.
     *
     * Each root is probed for the path as given, then under `packaging/` and
     * `common/`; the first existing file wins.
     */
    fun locate(relative: String): File? {
        // Within each root, the path as given is tried before the packaging and common variants.
        val direct = relative
        val composed = "packaging/$relative"
        val extractedComposed = "common/$relative"
        // The sequence is lazy, so probing stops at the first existing file instead of checking
        // every root.
        return (roots().asSequence().flatMap { root ->
            sequenceOf(direct, composed, extractedComposed).map { File(root, it) }
        }).firstOrNull { it.isFile }
    }

    /**
     * The trimmed texts of the component's license files found on disk, joined by
     * blank lines; missing or unreadable files are skipped.
     */
    fun text(component: DesktopLicensedComponent): String =
        component.files.mapNotNull { name ->
            locate(name)?.let { file -> runCatching { file.readText().trim() }.getOrNull() }
        }.joinToString("\n\n")
}
