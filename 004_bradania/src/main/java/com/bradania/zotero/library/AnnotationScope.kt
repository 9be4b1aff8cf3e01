package com.bradania.zotero.library

/**
 * The storage-file ids and attachment/child ids that annotations are allowed to reference.
 */
data class AnnotationScope(
    val fileIds: Set<String>,
    val documentIds: Set<String>,
) {
    /**
     * True if an annotation with the given [fileId] (its parent storage file) or [documentId]
     * (its parent attachment/child item) is in scope: one non-null id found in its set is enough.
     */
    fun contains(fileId: String?, documentId: String?): Boolean =
        (fileId != null && fileId in fileIds) || (documentId != null && documentId in documentIds)
}
