package com.bradania.mendeley.observability

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per catalogue item, the digest last recorded for it.
 *
 * Bounded to [CAPACITY] entries in insertion order, dropping the oldest.
 * [parse] falls back to an empty ledger on missing or malformed input.
 */
data class LayoutFingerprintLedger(
    val sent: Map<String, String> = emptyMap(),
    val order: List<String> = emptyList(),
) {

    /** Whether [digest] differs from the one recorded for [paper]. */
    fun isNew(paper: String, digest: String): Boolean = sent[paper] != digest

    /** Record [digest], dropping the oldest entry once over [CAPACITY]. */
    fun recording(paper: String, digest: String): LayoutFingerprintLedger {
        val nextSent = LinkedHashMap(sent)
        val nextOrder = order.toMutableList()
        // Only a first sighting joins the order; re-recording a paper updates its digest but keeps
        // its original position.
        if (nextSent[paper] == null) {
            nextOrder.add(paper)
        }
        nextSent[paper] = digest
        // Evicts the oldest first-seen paper, not the least recently updated, so a 401st distinct
        // paper drops the first one added.
        while (nextOrder.size > CAPACITY) nextSent.remove(nextOrder.removeAt(0))
        return LayoutFingerprintLedger(nextSent, nextOrder)
    }

    fun json(): String = JSONObject()
        .put("order", JSONArray(order))
        .put("sent", JSONObject(sent))
        .toString()

    companion object {
        const val CAPACITY = 400

        /** A missing or unreadable ledger yields an empty one. */
        fun parse(text: String?): LayoutFingerprintLedger {
            if (text == null) return LayoutFingerprintLedger()
            // Any missing key, wrong type or bad JSON makes the whole ledger empty, so every paper
            // then counts as new.
            return runCatching {
                val root = JSONObject(text)
                val sentObj = root.getJSONObject("sent")
                val orderArr = root.getJSONArray("order")
                LayoutFingerprintLedger(
                    sent = sentObj.keys().asSequence()
                        .associateWith { sentObj.getString(it) },
                    order = (0 until orderArr.length()).map { orderArr.getString(it) },
                )
            }.getOrNull()
                ?: LayoutFingerprintLedger()
        }
    }
}
