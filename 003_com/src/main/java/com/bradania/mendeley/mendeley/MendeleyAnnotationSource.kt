/*
 * Declares two suspending read calls, one for annotations as JSON objects and one for deleted
 * annotation ids, plus a factory that wraps a MendeleyClient and forwards each call unchanged.
 */
package com.bradania.mendeley.mendeley

import org.json.JSONObject

/**
 * The read-only Mendeley calls the annotation mirror pulls from.
 */
interface MendeleyAnnotationSource {
    suspend fun annotations(modifiedSinceIso: String?, groupId: String?): List<JSONObject>
    /**
     * Unlike annotations, the since time here cannot be null.
     */
    suspend fun deletedSince(sinceIso: String, groupId: String?): Set<String>

    companion object {
        /** Adapts a [MendeleyClient]. */
        fun of(client: MendeleyClient): MendeleyAnnotationSource =
            object : MendeleyAnnotationSource {
                // Both arguments, including nulls, pass straight to the client, and its result is
                // returned as is.
                override suspend fun annotations(modifiedSinceIso: String?, groupId: String?) =
                    client.libraryAnnotations(modifiedSinceIso, groupId)
                override suspend fun deletedSince(sinceIso: String, groupId: String?) =
                    client.annotationIdsDeletedSince(sinceIso, groupId)
            }
    }
}
