package com.bradania.mendeley.mendeley

class MendeleyClient {

    /**
     * Only id and title are required text; null year, source, dates or identifiers are allowed.
     */
    data class RemoteDocument(
        val id: String,
        val title: String,
        val year: Int?,
        val authors: String,
        val authorNames: List<String> = emptyList(),
        val source: String?,
        val read: Boolean,
        val starred: Boolean,
        val created: String?,
        val lastModified: String?,
        val tags: List<String>,
        val authored: Boolean,
        val doi: String?,
        val arxiv: String?,
    )

    data class RemoteFile(
        val id: String,
        val fileName: String?,
        val mimeType: String?,
        val filehash: String?,
    )

    /**
     * parentId is nullable, so a folder may carry no parent link.
     */
    data class RemoteFolder(
        val id: String,
        val name: String,
        val parentId: String?,
    )

    data class RemoteGroup(val id: String, val name: String)
}
