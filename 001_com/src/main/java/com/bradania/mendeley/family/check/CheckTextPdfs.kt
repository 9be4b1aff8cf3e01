package com.bradania.mendeley.family.check

/**
 * PDF -> text extraction for the check engine.
 */
interface CheckTextPdfs {
    /** The content hash of a paper, or null. */
    fun contentSha1(paper: CheckTextPaper): String?

    /** The stored structure of a paper for the given content hash, or null. */
    fun storedStructure(paper: CheckTextPaper, contentSha1: String): String?

    /** Builds one paper's structure text, or null. */
    suspend fun build(paper: CheckTextPaper): String?
}
