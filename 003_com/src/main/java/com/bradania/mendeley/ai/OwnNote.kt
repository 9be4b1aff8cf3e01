package com.bradania.mendeley.ai

/**
 * Model für eigene Notizen und Annotationen aus Mendeley
 */
data class OwnNote(
    val id: String,
    val fileId: String,
    val documentId: String?,
    val groupId: String?,
    val paperTitle: String,
    val page: Int,
    val note: String,
    val quote: String?,
    val kind: String,
    val isFromMendeley: Boolean,
    val blockId: String? = null,
    val remoteAnnotationId: String? = null,
    val filehash: String? = null
)
