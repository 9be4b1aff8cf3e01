/*
 * Converts a structural text anchor to and from its JSON wire form, and fromWireJson is the only
 * way to build one because the constructor is private. toWireJson leaves out a null fingerprint,
 * range or quote, and fromWireJson reads each back as null when it is absent. fromWireJson returns
 * null when blockID is missing or null.
 */
package com.bradania.mendeley.annotations

import org.json.JSONArray
import org.json.JSONObject

/** Anchor that is only built from its wire JSON form. */
data class StructuralAnchor private constructor(
    val blockID: String,
    val blockFingerprint: ULong?,
    val sectionPath: List<String>,
    val range: AnchorTextRange?,
    val quote: AnchorQuote?,
    val sourceContentSha1: String,
    val current: Boolean = true,
) {
    fun toWireJson(): JSONObject = JSONObject().apply {
        put("blockID", blockID)
        // toLong keeps all 64 bits and toUnsignedString prints them as unsigned, so 2^64-1 is
        // written as 18446744073709551615 instead of -1.
        blockFingerprint?.let { put("blockFingerprint", java.lang.Long.toUnsignedString(it.toLong())) }
        put("sectionPath", JSONArray(sectionPath))
        range?.let { put("range", JSONObject().put("location", it.location).put("length", it.length)) }
        quote?.let {
            put(
                "quote",
                JSONObject()
                    .put("exact", it.exact)
                    .put("prefix", it.prefix)
                    .put("suffix", it.suffix),
            )
        }
        put("sourceContentSha1", sourceContentSha1)
    }

    companion object {
        fun fromWireJson(json: JSONObject): StructuralAnchor? {
            if (!json.has("blockID") || json.isNull("blockID")) return null
            val blockID = json.optString("blockID")
            val fingerprint: ULong? = if (json.has("blockFingerprint") && !json.isNull("blockFingerprint")) {
                // A fingerprint that is not an unsigned decimal string rejects the whole anchor
                // instead of dropping only that field.
                json.optString("blockFingerprint").toULongOrNull() ?: return null
            } else {
                null
            }
            val range = json.optJSONObject("range")?.let {
                // A missing location or length reads as 0 through optInt.
                AnchorTextRange(it.optInt("location"), it.optInt("length"))
            }
            val quote = json.optJSONObject("quote")?.let {
                AnchorQuote(
                    it.optString("exact"),
                    it.optString("prefix"),
                    it.optString("suffix"),
                )
            }
            return StructuralAnchor(
                blockID = blockID,
                blockFingerprint = fingerprint,
                sectionPath = strings(json.optJSONArray("sectionPath")),
                range = range,
                quote = quote,
                sourceContentSha1 = json.optString("sourceContentSha1"),
                current = json.optBoolean("current", true),
            )
        }
    }
}
