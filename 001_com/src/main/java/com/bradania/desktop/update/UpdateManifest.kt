package com.bradania.desktop.update

import com.bradania.mendeley.update.AppUpdateInfo
import java.util.Base64
import org.json.JSONObject

/**
 * One package's identity inside a signed update manifest (format 2): edition, install kind,
 * version, and the SHA-256 and byte size of the artifact.
 *
 * The manifest is only accepted when its exact bytes are covered by an Ed25519 signature (see
 * [UpdateSignature]) and they are in the strict canonical shape. There is no unsigned path.
 */
internal data class UpdateManifest(
    val edition: String,
    val kind: String,
    val version: String,
    val sha256: String,
    val size: Long,
) {
    /**
     * The canonical bytes Ed25519 authenticates. Key order, separators and number formatting are
     * fixed, so the publisher and the app serialize byte-for-byte.
     */
    fun canonical(): String =
        "{\"format\":$FORMAT,\"edition\":\"$edition\",\"kind\":\"$kind\",\"version\":\"$version\"" +
            ",\"sha256\":\"$sha256\",\"size\":$size}"

    companion object {
        const val FORMAT = 2

        /** Always: a manifest is only accepted with a valid Ed25519 signature (no unsigned mode). */
        const val REQUIRED = true

        /** File-name suffix of a manifest. */
        const val FILE_SUFFIX = ".manifest.json"

        /**
         * The signed, self-contained canonical object. Strict: this is an exact byte image, not
         * tolerant JSON parsing, so different spacing, a different field order or extra fields
         * do not parse.
         */
        private val CANONICAL = Regex(
            "\\{\"format\":$FORMAT,\"edition\":\"($TOKEN)\",\"kind\":\"($TOKEN)\"," +
                "\"version\":\"($VERSION)\",\"sha256\":\"([0-9a-f]{64})\",\"size\":([1-9][0-9]{0,15})\\}"
        )
        /**
         * Lowercase token of 1 to 32 characters that cannot start with a hyphen; quotes and
         * backslashes cannot occur, so canonical() needs no escaping.
         */
        private const val TOKEN = "[a-z0-9][a-z0-9-]{0,31}"
        /**
         * One to four dot-separated numeric parts, each without leading zeros and at most nine
         * digits, so "1.02" or "1.2.3.4.5" fail to match.
         */
        private const val VERSION = "(?:0|[1-9][0-9]{0,8})(?:\\.(?:0|[1-9][0-9]{0,8})){0,3}"

        /** The manifest `kind` the updater targets for [kind]; `null` when the install kind is unsupported. */
        fun kindId(kind: InstallKind): String? = when (kind) {
            // These strings are compared against the signed kind field, so renaming one stops
            // every manifest for that install kind from matching.
            InstallKind.WINDOWS_MSI -> "windows-msi"
            InstallKind.WINDOWS_PORTABLE -> "windows-portable"
            InstallKind.LINUX_DEB -> "linux-deb"
            InstallKind.LINUX_TAR -> "linux-tar"
            InstallKind.UNSUPPORTED -> null
        }

        /** STRICT byte parse of a signed manifest body. */
        fun parse(bytes: ByteArray): UpdateManifest? {
            // Any byte with the high bit set is rejected before decoding, so the US-ASCII decode
            // never substitutes a replacement character and the regex sees exactly the signed
            // bytes.
            if (bytes.any { it < 0 }) return null
            val text = String(bytes, Charsets.US_ASCII)
            val m = CANONICAL.matchEntire(text) ?: return null
            val (edition, kind, version, sha256, sizeText) = m.destructured
            // The size pattern allows at most 16 digits with no leading zero, which always fits in
            // a Long; the null fallback is defensive.
            val size = sizeText.toLongOrNull() ?: return null
            val parsed = UpdateManifest(edition, kind, version, sha256, size)
            // The round trip through canonical() must reproduce the input, so only one byte image
            // per manifest value is accepted.
            return parsed.takeIf { it.canonical() == text }
        }

        /**
         * Verifies the exact manifest bytes carried in [envelope] against [publicKeySpkiBase64]
         * first, then parses them strictly as canonical v2 content.
         *
         * `null` on a missing or invalid signature, a malformed envelope, or a manifest that is not
         * the canonical signed v2 shape.
         */
        fun verified(
            envelope: String,
            publicKeySpkiBase64: String = UpdateSignature.PUBLIC_KEY_SPKI_BASE64,
        ): UpdateManifest? {
            return try {
                val wrapper = JSONObject(envelope)
                val manifest = Base64.getDecoder().decode(wrapper.getString("manifest"))
                val sig = wrapper.getString("manifestSignature")
                // The signature is checked over the decoded bytes before any parsing, so parse
                // only ever sees authenticated input.
                if (!UpdateSignature.verify(manifest, sig, publicKeySpkiBase64)) null else parse(manifest)
            } catch (e: Throwable) {
                null
            }
        }

        /** `true` iff [candidate] is a strictly newer version than [running]. */
        fun isNewer(candidate: String, running: String): Boolean =
            AppUpdateInfo.compareVersions(candidate, running) > 0
    }
}
