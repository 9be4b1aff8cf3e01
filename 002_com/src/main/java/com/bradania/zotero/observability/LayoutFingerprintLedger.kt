package com.bradania.zotero.observability

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-paper memory of the layout digests already sent, bounded to at most [CAPACITY] papers;
 * the oldest paper is forgotten when the cap is exceeded.
 */
data class LayoutFingerprintLedger(
    val sent: Map<String, String> = emptyMap(),
    val order: List<String> = emptyList(),
) {
    /** True when [digest] differs from what was last sent for [paper] (i.e. new, or changed). */
    fun isNew(paper: String, digest: String): Boolean = sent[paper] != digest

    /** Ledger with [paper] recorded as sent at [digest], evicting oldest beyond [CAPACITY]. */
    fun recording(paper: String, digest: String): LayoutFingerprintLedger {
        val map = sent.toMutableMap()
        val keys = order.toMutableList()
        // Only a first-time paper is appended; re-recording an existing paper keeps its old
        // position, so eviction order is by first recording, not by latest update.
        if (map[paper] == null) keys += paper
        map[paper] = digest
        // Removing from the front drops the earliest-added paper together with its digest, keeping
        // map and order the same size.
        while (keys.size > CAPACITY) map.remove(keys.removeAt(0))
        return LayoutFingerprintLedger(map, keys)
    }

    fun json(): String = JSONObject().put("order", JSONArray(order)).put("sent", JSONObject(sent)).toString()

    companion object {
        /** Papers remembered before the oldest is forgotten. */
        const val CAPACITY = 400

        /** Parses [json] output; a missing or malformed text yields an empty ledger. */
        fun parse(text: String?): LayoutFingerprintLedger {
            if (text == null) return LayoutFingerprintLedger()
            return try {
                val root = JSONObject(text)
                val sentJson = root.getJSONObject("sent")
                val orderJson = root.getJSONArray("order")
                // A non-string digest value throws here and the whole ledger is discarded, not
                // just that entry.
                val sent = buildMap { sentJson.keys().forEach { put(it, sentJson.getString(it)) } }
                val order = (0 until orderJson.length()).map(orderJson::getString)
                LayoutFingerprintLedger(sent, order)
            } catch (_: Throwable) {
                LayoutFingerprintLedger()
            }
        }
    }
}
