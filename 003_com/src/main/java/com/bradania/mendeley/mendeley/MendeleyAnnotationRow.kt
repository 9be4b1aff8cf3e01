package com.bradania.mendeley.mendeley

/**
 * One local annotation. [documentId] names the document it belongs to;
 * [filehash] is the PDF's fingerprint, or null when unknown.
 */
data class MendeleyAnnotationRow(
    val id: String,
    val documentId: String,
    val filehash: String?,
    val kind: String,
    val page: Int,
    val text: String,
    val colorArgb: Int,
    val top: Double = 0.0,
)
