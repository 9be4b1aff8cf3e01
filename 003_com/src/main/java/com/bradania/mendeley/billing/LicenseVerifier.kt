package com.bradania.mendeley.billing

import org.json.JSONObject
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies Bradania licenses: compact JWS signed with Ed25519 (`EdDSA`),
 * checked against a map of known public keys selected by the header `kid`.
 *
 * Claims: iss=bradania.com, typ="bradania-license+jws", sub=<accountId>,
 * ent=[entitlements], src=<source>, iat=<epoch s>.
 */
class LicenseVerifier(private val keys: Map<String, ByteArray>) {

    data class License(
        val subject: String,
        val entitlements: Set<String>,
        val source: String?,
        val issuedAtSeconds: Long
    )

    /** Verifies header + signature + issuer + subject; null on any failure. */
    fun verify(jws: String, accountId: String): License? =
        try {
            val parts = jws.split('.')
            if (parts.size != 3) {
                null
            } else {
                val b64 = Base64.getUrlDecoder()
                val header = JSONObject(String(b64.decode(parts[0]), Charsets.UTF_8))
                // Checking alg and typ before any key lookup means a token of another type is
                // refused even when it carries a valid signature.
                if (header.optString("alg") != "EdDSA" || header.optString("typ") != TYPE) {
                    null
                } else {
                    // An unknown or absent kid rejects the token, and so does a kid whose stored
                    // key is not 32 bytes, because the key factory then throws.
                    val publicKey = keys[header.optString("kid")] ?: return@verify null
                    val signature = Signature.getInstance("Ed25519")
                    signature.initVerify(publicKey(publicKey))
                    // The signature covers the header and payload exactly as received in base64url
                    // text, not their decoded JSON, so the original segments must be joined with a
                    // single dot.
                    signature.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                    if (!signature.verify(b64.decode(parts[2]))) {
                        null
                    } else {
                        val claims =
                            JSONObject(String(b64.decode(parts[1]), Charsets.UTF_8))
                        if (claims.optString("iss") != ISSUER ||
                            claims.optString("sub") != accountId
                        ) {
                            null
                        } else {
                            // A missing ent array rejects the license, while an empty array yields
                            // a license with no entitlements. A non-string element throws and so
                            // yields null.
                            val ent =
                                claims.optJSONArray("ent")?.let { array ->
                                    (0 until array.length()).map { array.getString(it) }.toSet()
                                } ?: return@verify null
                            License(
                                subject = accountId,
                                entitlements = ent,
                                source = claims.optString("src").ifEmpty { null },
                                issuedAtSeconds = claims.optLong("iat")
                            )
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            null
        }

    /**
     * Whether [claim], an owner license left by the [productId] edition, proves a bought Pro:
     * it must pass [verify] for its own subject (header, known key, signature, issuer) and grant
     * `pro` from a source other than a tester license.
     */
    fun isBoughtPro(claim: String, productId: String): Boolean {
        // The subject is read from the payload only to bind verify to it; nothing is trusted
        // before verify has checked the signature.
        val subject = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(claim.split('.')[1]), Charsets.UTF_8)).optString("sub")
        }.getOrNull()
        if (subject.isNullOrEmpty()) return false
        val license = verify(claim, subject) ?: return false
        return "pro" in license.entitlements && license.source != "tester"
    }

    companion object {
        const val ISSUER = "bradania.com"
        const val TYPE = "bradania-license+jws"

        /**
         * Parses a spec of the form "kid1:base64url(32B),kid2:...".
         * Keys must be raw 32-byte Ed25519; malformed or wrongly sized entries
         * are skipped.
         */
        fun parseKeys(spec: String): Map<String, ByteArray> =
            spec.split(',')
                .map { it.trim() }
                .filter { it.contains(':') }
                .mapNotNull { entry ->
                    val (kid, key) = entry.split(":", limit = 2)
                    // A bad base64 entry is dropped here instead of failing the whole spec. A
                    // repeated kid keeps its last entry, since toMap overwrites earlier ones.
                    runCatching { kid to Base64.getUrlDecoder().decode(key) }
                        .getOrNull()
                        ?.takeIf { it.second.size == 32 }
                }
                .toMap()

        /**
         * X.509 SubjectPublicKeyInfo prefix for Ed25519 (RFC 8410:
         * SEQ(SEQ(OID 1.3.101.112), BIT STRING <32 bytes>)).
         */
        private val SPKI_PREFIX =
            byteArrayOf(
                0x30, 0x2A,
                0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, // OID 1.3.101.112 = Ed25519
                0x03, 0x21, 0x00
            )

        /**
         * Raw keys are wrapped in the fixed SPKI prefix so the X.509 key spec accepts them. A
         * 32-byte key gives a 44-byte encoding.
         */
        fun publicKey(raw: ByteArray): PublicKey =
            KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(SPKI_PREFIX + raw))
    }
}
