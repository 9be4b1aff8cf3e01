/*
 * Decodes a UTF-8 JSON payload into a translation request record, yielding null for a foreign kind
 * tag or any parse failure.
 */
package com.bradania.mendeley.translation

import org.json.JSONObject

data class TranslationShareRequests(
    val documentId: String,
    val contentSha1: String,
    val targetLanguage: String,
    val wants: List<String>,
) {
    companion object {
        fun decode(bytes: ByteArray): TranslationShareRequests? = runCatching {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing kind reads as an empty string and is rejected; this return exits decode
            // itself.
            if (json.optString("kind") != "bradania-translation-requests") return null
            // A missing required field throws, which becomes null; an absent wants array yields an
            // empty list.
            TranslationShareRequests(
                documentId = json.getString("documentId"),
                contentSha1 = json.getString("contentSha1"),
                targetLanguage = json.getString("targetLanguage"),
                wants = json.optJSONArray("wants")?.let { wants ->
                    (0 until wants.length()).map { wants.getString(it) }
                } ?: emptyList(),
            )
        }.getOrNull()
    }
}
