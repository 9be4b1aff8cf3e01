package com.bradania.mendeley.translation

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Wire constants for the translation host: the advertised service type, the HTTP API root,
 * and the `dir`/`rid` envelope used to tell this client's replies apart (see [checkReply]).
 */
object TranslationHostProtocol {
    const val SERVICE_TYPE = "_bradania-translate._tcp"
    const val API_ROOT = "/bradania/v1"
    const val PREFS = "translation_host"

    /** `dir` on a request this client sent. */
    const val DIR_CALL = "call"

    /** `dir` on a reply that belongs to this client. */
    const val DIR_REPLY = "reply"

    private val random = SecureRandom()

    /** A fresh random id per request. */
    fun newRequestId(): String {
        // 16 random bytes give 22 URL-safe Base64 characters once padding is dropped, fit for a
        // query or header without escaping.
        val bytes = ByteArray(16).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * An address containing `:` (IPv6) is bracketed, with any zone suffix after `%` dropped,
     * so it can appear in an `http://` URL. Other addresses are returned unchanged.
     */
    fun hostLiteral(address: String): String {
        // A zone such as "fe80::1%wlan0" becomes "[fe80::1]", since a raw "%" is not valid in the
        // URL host.
        return if (address.contains(":")) "[${address.substringBefore('%')}]" else address
    }

    fun baseUrl(host: String, port: Int): String =
        "http://${hostLiteral(host)}:$port$API_ROOT"

    /**
     * Verdict for one reply. [UNBOUND] is a reply carrying neither `rid` nor `dir`; when the host
     * binds replies, such a reply is [FOREIGN] instead. A reply with an envelope is [MINE] only if
     * its `rid` matches and its `dir` is [DIR_REPLY].
     */
    enum class ReplyCheck { MINE, UNBOUND, FOREIGN }

    fun checkReply(reply: JSONObject, rid: String, hostBinds: Boolean): ReplyCheck {
        // Both keys must be absent to count as unbound; a reply carrying just one of them is
        // judged as enveloped.
        if (!reply.has("rid") && !reply.has("dir")) {
            return if (hostBinds) ReplyCheck.FOREIGN else ReplyCheck.UNBOUND
        }
        // optString yields an empty string for a missing key, so a reply with only one of rid or
        // dir never matches and is FOREIGN.
        return if (reply.optString("rid") == rid && reply.optString("dir") == DIR_REPLY) {
            ReplyCheck.MINE
        } else {
            ReplyCheck.FOREIGN
        }
    }

    /** A random UUID generated once and kept in [PREFS]. */
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns the stored id when present, so every call after the first yields the same value.
        prefs.getString("deviceID", null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        // apply writes asynchronously; the value is returned without waiting for the commit.
        prefs.edit().putString("deviceID", generated).apply()
        return generated
    }
}
