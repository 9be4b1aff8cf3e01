/*
 * Carries translation requests and their outcomes through a relay, keyed by a shared pairing key.
 * A requester seals a Ring and posts it into the room's "up" slot through ring or ringIfAllowed.
 * The other side posts a sealed Receipt into "down" through report. Both sides derive the same
 * room name from the key. read fetches a room and opens both slots, while peek needs only the room
 * name and reports the ring's id and whether a receipt exists. Network and parse failures come
 * back as false or null rather than as exceptions.
 */
package com.bradania.mendeley.translation

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Doorbell {

    /**
     * A translation request. The at field is only meaningful after openRing, because sealRing
     * writes its own now value instead of this field.
     */
    data class Ring(
        val documentId: String,
        val language: String,
        val wants: Int = 0,
        val at: Long = 0L
    )

    /**
     * Outcome sent back for a ring. sealReceipt likewise stamps its own time, and writes error,
     * beat and working only when they are set, so absent keys read back as null or false.
     */
    data class Receipt(
        val done: Int,
        val error: String? = null,
        val at: Long = 0L,
        val beat: Boolean = false,
        val working: Boolean = false
    )

    /**
     * Decoded view of a room. ringId, ringAt and receiptAt are filled only when the matching box
     * opened successfully.
     */
    data class State(
        val ring: Ring?,
        val receipt: Receipt?,
        val ringId: String? = null,
        val ringAt: String? = null,
        val receiptAt: String? = null
    )

    data class Peek(
        val ringId: String?,
        val ringAt: String?,
        val answered: Boolean
    )

    /**
     * Supplies the current pairing key. The default yields null, so ringIfAllowed does nothing
     * until this is replaced.
     */
    var pairedKey: () -> ByteArray? = { null }
    const val LABEL = "bradania.doorbell.v1"
    /**
     * Base is taken from a system property when one is set. Trailing slashes are trimmed so the
     * path is joined with exactly one slash.
     */
    val ENDPOINT: String = (System.getProperty("bradania.middleware.base") ?: "https://app.example").trimEnd('/') + "/api/doorbell"
    /**
     * Gate checked by ringIfAllowed. The default refuses.
     */
    var mayRing: () -> Boolean = { false }

    const val HEARTBEAT_INTERVAL_MS = 10 * 60_000L

    const val AWAKE_WINDOW_MS = 15 * 60_000L

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // Room name: hex HMAC-SHA256 of the label under the pairing key.
    fun room(pairingKey: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pairingKey, "HmacSHA256"))
        // Each byte becomes two lowercase hex digits, giving a 64-character name.
        return mac.doFinal(LABEL.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun sealRing(key: ByteArray, ring: Ring, now: Long = System.currentTimeMillis()): String =
        base64(
            Envelope.seal(
                key,
                JSONObject()
                    .put("op", "translate")
                    .put("documentId", ring.documentId)
                    .put("language", ring.language)
                    .put("wants", ring.wants)
                    .put("at", now)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
            )
        )

    /**
     * Returns null when the box fails to open, the op is not translate, or documentId or language
     * is blank. Missing keys read as empty and so fail the blank check.
     */
    fun openRing(key: ByteArray, sealed: String): Ring? {
        val json = open(key, sealed) ?: return null
        val documentId = json.optString("documentId")
        val language = json.optString("language")
        if (json.optString("op") != "translate" || documentId.isBlank() || language.isBlank()) return null
        return Ring(documentId, language, json.optInt("wants", 0), json.optLong("at", 0L))
    }

    fun sealReceipt(key: ByteArray, receipt: Receipt, now: Long = System.currentTimeMillis()): String {
        val json = JSONObject()
            .put("done", receipt.done)
            .put("at", now)
        if (receipt.error != null) json.put("error", receipt.error)
        if (receipt.beat) json.put("beat", true)
        if (receipt.working) json.put("working", true)
        return base64(Envelope.seal(key, json.toString().toByteArray(Charsets.UTF_8)))
    }

    fun openReceipt(key: ByteArray, sealed: String): Receipt? {
        val json = open(key, sealed) ?: return null
        // A receipt is recognized by the presence of done. A missing error and a blank error both
        // become null.
        if (!json.has("done")) return null
        return Receipt(
            done = json.optInt("done"),
            error = json.optString("error").takeIf { it.isNotBlank() },
            at = json.optLong("at", 0L),
            beat = json.optBoolean("beat", false),
            working = json.optBoolean("working", false)
        )
    }

    // First 16 hex chars of the SHA-256 of the sealed ring.
    fun ringId(sealed: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(sealed.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)

    fun ring(key: ByteArray, ring: Ring, endpoint: String = ENDPOINT): Boolean =
        post(
            JSONObject()
                .put("room", room(key))
                .put("up", sealRing(key, ring)),
            endpoint
        )

    fun ringIfAllowed(ring: Ring, endpoint: String = ENDPOINT): Boolean {
        val key = pairedKey() ?: return false
        // Requires a 32-byte key and permission. Either failure returns false before any network
        // call.
        if (key.size != 32 || !mayRing()) return false
        return ring(key, ring, endpoint)
    }

    fun report(key: ByteArray, receipt: Receipt, endpoint: String = ENDPOINT): Boolean =
        post(
            JSONObject()
                .put("room", room(key))
                .put("down", sealReceipt(key, receipt)),
            endpoint
        )

    /**
     * Returns null only when the fetch or the JSON parse fails. An empty room, or boxes that fail
     * to open, still give a State, with null fields.
     */
    fun read(key: ByteArray, endpoint: String = ENDPOINT): State? {
        val json = fetchRoom(room(key), endpoint) ?: return null
        val upBox = json.textOrNull("up")
        val up = upBox?.let { openRing(key, it) }
        val down = json.textOrNull("down")?.let { openReceipt(key, it) }
        // Timestamps come from the server's upAt and downAt fields rather than from the sealed
        // payloads, and are dropped when the matching box did not open.
        return State(
            ring = up,
            receipt = down,
            ringId = if (up != null && upBox != null) ringId(upBox) else null,
            ringAt = if (up != null) json.textOrNull("upAt") else null,
            receiptAt = if (down != null) json.textOrNull("downAt") else null
        )
    }

    /**
     * Works from the room name alone, without the key, so it never opens the up box. answered is
     * true whenever down holds non-blank text.
     */
    fun peek(room: String, endpoint: String = ENDPOINT): Peek? {
        val json = fetchRoom(room, endpoint) ?: return null
        val upBox = json.textOrNull("up")
        return Peek(
            ringId = upBox?.let { ringId(it) },
            ringAt = json.textOrNull("upAt"),
            answered = json.textOrNull("down") != null
        )
    }

    private fun fetchRoom(room: String, endpoint: String): JSONObject? {
        // Names produced by room are hex, so they go into the query string without escaping.
        val request = Request.Builder().url("$endpoint?room=$room").get().build()
        // Non-2xx responses, missing bodies and thrown IO errors all become null.
        val body = runCatching {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        }.getOrNull() ?: return null
        return runCatching { JSONObject(body) }.getOrNull()
    }

    private fun JSONObject.textOrNull(name: String): String? {
        // A JSON null is treated as absent rather than being read through optString.
        if (isNull(name)) return null
        return optString(name).takeIf { it.isNotBlank() }
    }

    private fun post(body: JSONObject, endpoint: String): Boolean {
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody(JSON))
            .build()
        // A thrown exception and a non-2xx status both report false.
        return runCatching {
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    private fun open(key: ByteArray, sealed: String): JSONObject? {
        // Malformed base64 yields null instead of throwing.
        val bytes = runCatching { Base64.getDecoder().decode(sealed) }.getOrNull() ?: return null
        val plain = Envelope.open(key, bytes) ?: return null
        return runCatching { JSONObject(plain.toString(Charsets.UTF_8)) }.getOrNull()
    }

    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
