package com.bradania.mendeley.family.check

import com.bradania.family.PaperRef

import java.io.File

/**
 * The per-paper inputs of the check engine: reference, DOI, title, notes link,
 * file id and local PDF.
 */
data class CheckTextPaper(
    val ref: PaperRef,
    val doi: String?,
    val title: String?,
    val link: String?,
    val fileId: String?,
    val pdf: File?,
)
