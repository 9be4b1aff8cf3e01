package com.bradania.zotero.handoff

import com.bradania.zotero.edition.BradaniaEdition
import java.io.File

/**
 * File and folder names of a student handoff, plus the path and file id rules used when
 * writing and reading one.
 */
object StudentHandoffLayout {

    const val FOLDER = "handoff"
    const val MANIFEST = "manifest.json"
    const val PAPERS = "papers"

    const val PDF = "paper.pdf"
    const val ANNOTATIONS = "annotations.json"
    const val GUIDE = "guide.json"
    const val PURCHASE = "purchase.jws"

    const val IMPORTED_BY = "imported-by"

    /** Extension and MIME type of the packaged (zip) handoff. */
    const val FILE_EXTENSION = "rectolyread"
    const val MIME_TYPE = "application/vnd.bradania.read+zip"

    val READ_ID = BradaniaEdition.READ.applicationId
    val ZOTERO_ID = BradaniaEdition.ZOTERO.applicationId
    val READ_PRO_PRODUCT_ID = BradaniaEdition.READ.proProductId

    /**
     * fileId is not checked here; callers pass ids that already pass isSafeFileId.
     */
    fun paperFolder(fileId: String, root: File): File = File(File(root, PAPERS), fileId)

    /**
     * Resolves a `/`-separated relative path from the manifest under [root]. Returns null for
     * empty or absolute paths, backslashes, and empty, `.` or `..` segments.
     */
    fun resolve(relative: String, root: File): File? {
        // A leading slash would make the path absolute, and a backslash could act as a separator
        // on Windows, so both are refused before splitting.
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains('\\')) return null
        val segments = relative.split('/')
        // Splitting "a//b" or "a/" yields empty segments; refusing these and "." or ".." keeps
        // every result under root.
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return null
        return segments.fold(root) { acc, child -> File(acc, child) }
    }

    /** True for 1..80 characters of ASCII letters, digits, `-` and `_`. */
    fun isSafeFileId(fileId: String): Boolean {
        if (fileId.isEmpty() || fileId.length > 80) return false
        // isLetterOrDigit accepts non-ASCII letters such as "é", so the code < 128 check keeps ids
        // ASCII-only; && binds tighter than ||.
        return fileId.all { it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_' }
    }

    /** Turns [name] into a safe file id: other characters become `_`, cut to 80, "paper" if empty. */
    fun safeFileId(name: String): String = name
        .map { if (it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_') it else '_' }
        .joinToString("")
        .take(80)
        .ifEmpty { "paper" }
}
