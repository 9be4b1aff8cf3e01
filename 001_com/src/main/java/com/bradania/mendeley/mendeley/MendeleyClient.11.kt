package com.bradania.mendeley.mendeley

import android.content.Context

/**
 * Keeps the context and OAuth helper; the body shown declares only the data types it returns.
 */
class MendeleyClient(
    private val context: Context,
    private val oauth: MendeleyOAuth,
) {
    data class RemoteGroup(val id: String, val name: String)

    /**
     * parentId is nullable, so a folder may be built without any parent.
     */
    data class RemoteFolder(val id: String, val name: String, val parentId: String?)

    data class RemoteFile(
        val id: String,
        val fileName: String?,
        val mimeType: String?,
        val filehash: String?,
    )

    /**
     * The last four fields carry defaults, so callers may build a document without author names,
     * attachment state, citation key or URL; fileAttached stays null rather than false when not
     * given.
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
        val fileAttached: Boolean? = null,
        val citationKey: String? = null,
        val url: String? = null,
    )

}
