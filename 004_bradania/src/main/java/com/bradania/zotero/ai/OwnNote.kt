package com.bradania.zotero.ai

/**
 * A note the user wrote, used as a grounding source.
 *
 * A local note carries its PDF-block anchor in [blockId] and its remote key, if any, in
 * [remoteAnnotationId]. A Zotero note uses its annotation key as [id] and
 * [remoteAnnotationId] and has no block anchor.
 *
 * [page] is the 0-based page; [quote] is the separate quoted passage for pins/markups,
 * null for sticky notes and text annotations.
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
    val isFromZotero: Boolean,
    val blockId: String? = null,
    val remoteAnnotationId: String? = null,
)
