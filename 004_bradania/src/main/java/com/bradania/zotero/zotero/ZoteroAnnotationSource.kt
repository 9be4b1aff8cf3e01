package com.bradania.zotero.zotero

import org.json.JSONObject

/** The slice of [ZoteroClient] the annotation mirror needs. */
interface ZoteroAnnotationSource {
    /** The library's current version. */
    suspend fun libraryVersion(groupId: String?): Int

    /** Every annotation modified after [since] (null = all). */
    suspend fun libraryAnnotations(since: Int?, groupId: String?): List<JSONObject>

    /** Keys of annotations deleted in Zotero since [since]. */
    suspend fun deletedKeys(since: Int, groupId: String?): List<String>

    companion object {
        fun of(client: ZoteroClient) = object : ZoteroAnnotationSource {
            // Each call forwards to the client unchanged; deletions map to the client's deleted
            // item keys, which the mirror treats as annotation keys.
            override suspend fun libraryVersion(groupId: String?) = client.libraryVersion(groupId)
            override suspend fun libraryAnnotations(since: Int?, groupId: String?) =
                client.libraryAnnotations(since, groupId)
            override suspend fun deletedKeys(since: Int, groupId: String?) =
                client.deletedItemKeys(since, groupId)
        }
    }
}
