package com.bradania.desktop.workspace

import com.bradania.desktop.reader.ReaderTarget
import com.bradania.mendeley.observability.Analytics
import java.io.File

/**
 * A paper open in the reader: a local file plus the identity its highlights and notes belong to.
 * [documentId] starts with [LOCAL_PREFIX] for a local file the user added, or with
 * [COMPANION_PREFIX] for a companion open.
 *
 * [metadata] carries the paper's bibliographic facts, or null when none are known.
 *
 * Each open is a fresh instance stamped with its own [openSerial]. A companion open has an empty
 * [fileId] and is built by [Companion.companion].
 */
data class OpenPaper internal constructor(
    val documentId: String,
    val title: String,
    val file: File,
    val fileId: String,
    val filehash: String?,
    val groupId: String?,
    /** Page the reader should open to, or null for the default. */
    val initialPage: Int? = null,
    /** Where in the page the reader should go, or null for the top of [initialPage]. */
    internal val initialTarget: ReaderTarget? = null,
    val metadata: PaperMetadata? = null,
    /** Distinguishes separate opens of the same paper. */
    val openSerial: Long = 0,
    /** The structured viewing model for this open, or null to open the document unstructured. */
    val view: PaperView? = null,
    /** How this open was reached; null when not measured. */
    val openedVia: Analytics.OpenVia? = null,
    /** When this paper open began, in milliseconds. */
    val openedAtMillis: Long = 0,
    /** Whether the detail card should be shown for this open. */
    val showCard: Boolean = false,
    /** Whether the reader should open the export dialog for this open. */
    val exportDialogPending: Boolean = false,
) {
    /**
     * Decided only by the prefix, so a documentId built without LOCAL_PREFIX is never local; a
     * paper is never both local and companion because the two prefixes differ.
     */
    val isLocal: Boolean get() = documentId.startsWith(LOCAL_PREFIX)

    /** True for a companion open. */
    val isCompanion: Boolean get() = documentId.startsWith(COMPANION_PREFIX)

    /** A copy re-targeted at [target] — both its page and the in-page anchor. */
    internal fun at(target: ReaderTarget): OpenPaper = copy(initialPage = target.page, initialTarget = target)

    /**
     * The prefixes are part of every stored documentId; changing either makes existing ids stop
     * matching isLocal or isCompanion.
     */
    companion object {
        const val LOCAL_PREFIX = "local:"
        const val COMPANION_PREFIX = "companion:"

        /** A companion open of [file], identified by its absolute path. */
        fun companion(file: File, openSerial: Long = 0): OpenPaper = OpenPaper(
            documentId = COMPANION_PREFIX + file.absolutePath,
            title = file.name,
            file = file.absoluteFile,
            fileId = "",
            filehash = null,
            groupId = null,
            openSerial = openSerial,
        )
    }
}
