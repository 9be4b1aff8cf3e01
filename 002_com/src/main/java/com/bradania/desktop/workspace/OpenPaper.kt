package com.bradania.desktop.workspace

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.ReaderTarget

import java.io.File

/**
 * What the layers need about the open paper.
 *
 * [documentId] starts with `local:` for a local file; the companion shell takes
 * `companion:<absolute path>`.
 */
data class OpenPaper(
    val documentId: String,
    val title: String,
    val file: File,
    val fileId: String,
    /** Portable attachment identity; null when unknown. */
    val filehash: String?,
    val groupId: String?,
    /** Initial jump page. */
    val initialPage: Int? = null,
    /** Optional initial target (a shared highlight). */
    val initialTarget: ReaderTarget? = null,
    val metadata: PaperMetadata? = null,
    /** Open counter distinguishing repeated opens of the same paper. */
    val openSerial: Long = 0,
    val view: PaperView? = null,
    /** This open's origin. */
    val openedVia: Analytics.OpenVia? = null,
    /** Origin time of the open. */
    val openedAtMillis: Long = 0,
    /** Whether the workbench card is shown. */
    val showCard: Boolean = false,
    /** Whether the PDF surface holds focus. */
    val pdfSurface: Boolean = false,
    /** Reload counter independent of paper identity. */
    val reloadSerial: Long = 0,
    /** Whether this open asked for the split view with the paper on both sides. */
    val opensSplit: Boolean = false,
) {
    /** True for papers opened from a local file (`local:` ids). */
    val isLocal: Boolean get() = documentId.startsWith(LOCAL_PREFIX)

    /** True when the paper is neither local nor a companion doc. */
    val isOwnLibraryPaper: Boolean get() = !isLocal && !isCompanion

    /**
     * A documentId is expected to carry at most one prefix, so a paper counts as local, companion
     * or own-library, never two of these at once.
     */
    val isCompanion: Boolean get() = documentId.startsWith(COMPANION_PREFIX)

    /**
     * The page is taken from the target, so the initial page and the initial target always agree
     * after this call.
     */
    fun at(target: ReaderTarget): OpenPaper = copy(initialPage = target.page, initialTarget = target)

    /**
     * These prefixes are the only way papers are classified, so changing them reclassifies
     * documentIds that already exist.
     */
    companion object {
        const val LOCAL_PREFIX = "local:"
        // Example: a file at /docs/a.pdf gets the documentId "companion:/docs/a.pdf", an empty
        // fileId and a null filehash, so the absolute path alone tells companion documents apart.
        const val COMPANION_PREFIX = "companion:"

        /** Companion-shell docs carry no metadata and are keyed by absolute path. */
        fun companion(file: File, openSerial: Long = 0): OpenPaper = OpenPaper(
            documentId = "${COMPANION_PREFIX}${file.absolutePath}",
            title = file.name, file = file.absoluteFile, fileId = "", filehash = null, groupId = null,
            initialPage = null, metadata = null, openSerial = openSerial, view = null, openedVia = null,
            openedAtMillis = 0, showCard = false, pdfSurface = false, reloadSerial = 0,
        )
    }
}
