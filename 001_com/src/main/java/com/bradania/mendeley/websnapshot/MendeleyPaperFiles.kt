package com.bradania.mendeley.websnapshot

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Decides which of a paper's stored Mendeley files can be opened: PDFs and
 * saved web pages.
 */
object MendeleyPaperFiles {

    /** MIME types of a saved web page. */
    val WEB_PAGE_TYPES = setOf("text/html", "application/xhtml+xml")
    val WEB_PAGE_EXTENSIONS = setOf("html", "htm", "xhtml")

    fun isPdf(file: MendeleyClient.RemoteFile): Boolean =
        file.mimeType == "application/pdf" || file.fileName?.endsWith(".pdf", true) == true

    /**
     * A file is a web page when its MIME type is one of the HTML types. Only
     * when there is no MIME type does the file name's extension decide. A name
     * ending in ".pdf" is never a web page.
     */
    fun isWebPage(mimeType: String?, fileName: String?): Boolean {
        // A null name becomes empty, so the ".pdf" check and the extension lookup below need no
        // null handling.
        val name = fileName?.trim().orEmpty()
        if (name.endsWith(".pdf", ignoreCase = true)) return false

        // Parameters and case are dropped, so "Text/HTML; charset=utf-8" matches "text/html".
        val type = mimeType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        if (type.isNotEmpty()) return type in WEB_PAGE_TYPES

        // A name without a dot gives an empty extension, which never matches.
        val extension = name.substringAfterLast('.', "").lowercase()
        return extension in WEB_PAGE_EXTENSIONS
    }

    /**
     * Anything isPdf accepts is excluded here, so candidates lists each file at most once.
     */
    fun isWebPage(file: MendeleyClient.RemoteFile): Boolean =
        !isPdf(file) && isWebPage(file.mimeType, file.fileName)

    /** What can be opened, with PDFs first and web pages after them. */
    fun candidates(files: List<MendeleyClient.RemoteFile>): List<MendeleyClient.RemoteFile> =
        files.filter { isPdf(it) } + files.filter { isWebPage(it) }

    /**
     * Null when no file qualifies, including for an empty list.
     */
    fun toOpen(files: List<MendeleyClient.RemoteFile>): MendeleyClient.RemoteFile? =
        candidates(files).firstOrNull()
}
