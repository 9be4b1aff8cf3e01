/*
 * Checks that LicenseVerifier refuses tokens it cannot tie to its own keys. Tokens are built in
 * three parts joined by dots, header, claims and signature, each base64url without padding. They
 * are signed with a freshly generated Ed25519 key, so every part is well formed except that the
 * signature comes from a key outside the list. Three refusals are checked: a forged signature, a
 * header claiming the none algorithm, and a string that does not parse as a licence.
 */
package com.bradania.mendeley.billing

import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** The licence check with the app's own key list: a licence that the app's key did not sign is refused. */
class LicenseVerifierTest {
    /**
     * The app's key list as LicenseVerifier parses it; its single key id goes into the forged
     * header.
     */
    private val appKeys = LicenseVerifier.parseKeys("WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun token(header: JSONObject, claims: JSONObject): String {
        // A new key pair on every call, so no token made here is signed by a listed key.
        val signer = Signature.getInstance("Ed25519").apply { initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private) }
        val body = b64.encodeToString(header.toString().toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray())
        // The signature covers the ASCII bytes of the encoded header, a dot, and the encoded
        // claims.
        signer.update(body.toByteArray(Charsets.US_ASCII))
        return body + "." + b64.encodeToString(signer.sign())
    }

    @Test
    fun aLicenceNotSignedByTheAppsKeyIsRefused() {
        val verifier = LicenseVerifier(appKeys)
        val claims = JSONObject().put("iss", LicenseVerifier.ISSUER).put("sub", "acct-1")
            .put("ent", JSONArray().put("pro")).put("src", "store").put("iat", 1_700_000_000)
        // Issuer, type and key id all match what the verifier expects, so the signature is the
        // only thing wrong with the token.
        val header = JSONObject().put("alg", "EdDSA").put("typ", LicenseVerifier.TYPE).put("kid", appKeys.keys.single())
        val forged = token(header, claims)
        assertNull(verifier.verify(forged, "acct-1"))
        assertFalse(verifier.isBoughtPro(forged, "check"))
        // JSONObject(header.toString()) copies the header, so alg becomes none on the copy and the
        // original header stays as it was.
        assertFalse(verifier.isBoughtPro(token(JSONObject(header.toString()).put("alg", "none"), claims), "check"))
        assertFalse(verifier.isBoughtPro("not.a.licence", "check"))
    }
}
