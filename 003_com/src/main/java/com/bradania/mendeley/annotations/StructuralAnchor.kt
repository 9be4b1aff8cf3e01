package com.bradania.mendeley.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * The serialized anchor written to and read from the annotation JSON.
 * [fromWireJson] returns null for anchors that cannot be imported.
 *
 * Wire schema:
 *  - `blockID`, optional quoted-decimal `blockFingerprint` (UInt64),
 *  - `sectionPath`, optional `range`, optional `quote`,
 *  - `sourceContentSha1`, optional `current` boolean.
 */
data class StructuralAnchor internal constructor(
    val blockID: String,
    /** Fingerprint of the captured block, if known. */
    val blockFingerprint: ULong?,
    val sectionPath: List<String>,
    val range: AnchorTextRange?,
    val quote: AnchorQuote?,
    val sourceContentSha1: String,
    val current: Boolean = true,
) {
    /** JSON object for the wire form; `current` is not written. */
    fun toWireJson(): JSONObject =
        JSONObject().apply {
            put("blockID", blockID)
            // The ULong is written as a decimal string, never a JSON number, so values above
            // Long.MAX_VALUE keep their digits; fromWireJson reads it back with toULongOrNull.
            blockFingerprint?.let { put("blockFingerprint", it.toLong().toULong().toString()) }
            put("sectionPath", JSONArray(sectionPath))
            range?.let {
                put(
                    "range",
                    JSONObject()
                        .put("location", it.location)
                        .put("length", it.length),
                )
            }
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
        /**
         * Parses a wire anchor. Returns null when the anchor is not importable
         * (missing blockID, or a non-decimal blockFingerprint).
         */
        fun fromWireJson(json: JSONObject): StructuralAnchor? {
            // optString yields "" for a missing blockID, so an absent or empty id both make the
            // anchor unimportable.
            val blockID = json.optString("blockID").takeIf { it.isNotEmpty() } ?: return null

            val fingerprint: ULong? =
                if (json.has("blockFingerprint") && !json.isNull("blockFingerprint")) {
                    val raw = json.optString("blockFingerprint")
                    // A present fingerprint that is not an unsigned decimal (sign, hex, overflow
                    // past 18446744073709551615) rejects the whole anchor instead of dropping only
                    // the fingerprint.
                    raw.toULongOrNull() ?: return null
                } else {
                    null
                }

            val range =
                json.optJSONObject("range")?.let {
                    // Missing location or length read as 0, so a range object with neither gives
                    // an empty range at the block start.
                    AnchorTextRange(it.optInt("location"), it.optInt("length"))
                }
            val quote =
                json.optJSONObject("quote")?.let {
                    AnchorQuote(
                        exact = it.optString("exact"),
                        prefix = it.optString("prefix"),
                        suffix = it.optString("suffix"),
                    )
                }
            val sectionPath =
                json.optJSONArray("sectionPath").strings()

            // A missing sourceContentSha1 is accepted and kept as an empty string.
            val sourceContentSha1 = json.optString("sourceContentSha1")

            return StructuralAnchor(
                blockID = blockID,
                blockFingerprint = fingerprint,
                sectionPath = sectionPath,
                range = range,
                quote = quote,
                sourceContentSha1 = sourceContentSha1,
                current = json.optBoolean("current", true),
            )
        }
    }
}
