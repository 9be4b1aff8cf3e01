package com.bradania.mendeley.library

/**
 * The ids an annotation may point at for one PDF: its file ids and its document ids.
 */
data class AnnotationScope(
    val fileIds: Set<String>,
    val documentIds: Set<String>,
) {
    /** True when the position pins this PDF, by either id. */
    fun contains(
        fileId: String?,
        documentId: String?,
    ): Boolean = fileId != null && fileId in fileIds || documentId != null && documentId in documentIds
}
