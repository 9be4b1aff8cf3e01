package com.bradania.mendeley.update

import com.bradania.mendeley.ai.MainlandAIConfig
import org.json.JSONObject

/**
 * Update / notice / kill-switch info decoded from the update manifest.
 *
 * Only the requested platform's block under `platforms` is read, so unknown
 * fields are ignored.
 *
 *   - [minimumVersion] / [minimumBuild] are the minimum supported version and build.
 *   - [latestVersion] / [latestBuild] / [url] describe the latest available release.
 *   - [messages] are server notices keyed by language tag.
 *   - [translationHostOff] / [translationRequestsOff] are the operator kill
 *     switches: each holds a version boundary, and installs **below** it are
 *     stopped. The special token [STOP_ALL] stops every version. Fail-OPEN — a
 *     missing or invalid value means that kill-switch is simply OFF.
 *
 * All fields are optional. A `null` kill-switch means "OFF" (fail-open).
 */
data class AppUpdateInfo(
    val minimumVersion: String? = null,
    val minimumBuild: Int? = null,
    val latestVersion: String? = null,
    val latestBuild: Int? = null,
    val url: String? = null,
    val messages: Map<String, String> = emptyMap(),
    /** Provider kill-switch boundary. */
    val translationHostOff: String? = null,
    /** Tier kill-switch boundary or [STOP_ALL]. */
    val translationRequestsOff: String? = null,
    /**
     * The mainland-China AI subgroup of this platform's entry, decoded by
     * [MainlandAIConfig.decode].
     */
    val aiMainland: MainlandAIConfig? = null
) {
    /** Whether the provider kill-switch stops an install at [version]. */
    fun hostStopped(version: String): Boolean = stops(translationHostOff, version)

    /** Whether the requests kill-switch stops an install at [version]. */
    fun requestsStopped(version: String): Boolean = stops(value = translationRequestsOff, version)

    /** Best-matching notice for a language tag (exact → base → `en` fallback). */
    fun messageFor(languageTag: String): String? {
        val tag = languageTag.lowercase()
        // Keys are compared case-insensitively; if two keys differ only in case, the first in map
        // order wins.
        messages.entries.firstOrNull { it.key.lowercase() == tag }?.let { return it.value }
        // Both '-' and '_' separate the base language, so "pt-BR" and "pt_br" both fall back to
        // "pt".
        val base = tag.substringBefore('-').substringBefore('_')
        messages.entries.firstOrNull { it.key.lowercase() == base }?.let { return it.value }
        // This fallback is an exact, case-sensitive "en" lookup, and null when there is no such
        // key.
        return messages["en"]
    }

    companion object {
        /** The kill-switch token that stops every version. */
        const val STOP_ALL = "all"

        /**
         * Shared all-absent result: no notices, no versions and both kill-switches OFF.
         */
        val NONE = AppUpdateInfo()

        /** Pure, testable decision: does a below-[value] kill-switch stop [version]? */
        fun stops(value: String?, version: String): Boolean {
            val boundary = value?.trim()
            if (boundary.isNullOrEmpty()) return false   // fail-open: no value = OFF
            // Checked before the version pattern, because "all" would fail it and be read as OFF.
            if (boundary.equals(STOP_ALL, ignoreCase = true)) return true   // STOP_ALL stops every version
            // VERSION allows one to four numeric parts with no spaces or suffixes, so "1.15-beta"
            // or "v2" turns the switch off rather than stopping anything.
            if (!VERSION.matches(boundary)) return false   // fail-open: unrecognised value ⇒ OFF
            // Strictly below: with boundary "1.15", version "1.14.9" is stopped but "1.15" and
            // "1.15.0" are not, since missing parts count as 0.
            return compareVersions(version, boundary) < 0
        }

        /**
         * Decode the [platform] block out of the root document.
         *
         * Returns [NONE] when the document lacks that platform's block; throws when
         * the JSON is unparseable or `platforms` is missing or not an object.
         */
        fun decode(body: String, platform: String): AppUpdateInfo {
            val root = JSONObject(body)

            // Top-level `platforms` is a dictionary keyed by platform id. `optJSONObject`
            // returns null on a missing key or a type mismatch; either way the manifest is
            // refused rather than read as "nothing set".
            val platforms = root.optJSONObject("platforms")
                ?: throw IllegalArgumentException("no platforms")
            // A missing or non-object platform entry is not an error: the caller gets NONE, with
            // every switch OFF.
            val entry = platforms.optJSONObject(platform) ?: return NONE

            return fromJson(entry)
        }

        /** Decode one platform entry; empty strings are treated as absent. */
        fun fromJson(entry: JSONObject): AppUpdateInfo {
            // Messages come as a sub-object {language-tag: string}.
            val messagesObj = entry.optJSONObject("message")
            val messages = if (messagesObj != null) {
                // toMap keeps the last value when keys repeat, and the map is empty when every
                // notice is empty.
                messagesObj.keys().asSequence().mapNotNull { tag ->
                    val v = messagesObj.optString(tag)
                    // Empty notices are dropped so they never win the lookup over a fallback
                    // language.
                    if (v.isNotEmpty()) tag to v else null
                }.toMap()
            } else emptyMap()

            // Builds use has() because optInt gives 0 for absent keys, so absent stays null while
            // a non-numeric value still becomes 0.
            return AppUpdateInfo(
                minimumVersion = entry.optString("minimumVersion").takeIf { it.isNotEmpty() },
                minimumBuild = if (entry.has("minimumBuild")) entry.optInt("minimumBuild") else null,
                latestVersion = entry.optString("latestVersion").takeIf { it.isNotEmpty() },
                latestBuild = if (entry.has("latestBuild")) entry.optInt("latestBuild") else null,
                url = entry.optString("url").takeIf { it.isNotEmpty() },
                messages = messages,
                translationHostOff = entry.optString("translationHostOff").takeIf { it.isNotEmpty() },
                translationRequestsOff = entry.optString("translationRequestsOff").takeIf { it.isNotEmpty() },
                aiMainland = MainlandAIConfig.decode(entry.opt("aiMainland")),
            )
        }

        // -------------------------------------------------------------------
        // Version helpers
        // -------------------------------------------------------------------

        /** Loose version token, e.g. "1.15" or "1.15.2". Anything else ⇒ fail-open / OFF. */
        private val VERSION = Regex("""\d+(\.\d+){0,3}""")

        /** Full numeric compare of dotted versions; missing components are 0. Returns -1/0/1. */
        fun compareVersions(a: String, b: String): Int {
            // Non-numeric parts of the installed version become 0, so "1.x" compares as "1.0"; it
            // is never rejected.
            val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
            // Walks to the longer list and pads with 0, so "1.2" equals "1.2.0" and "1.10" is
            // greater than "1.9".
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                if (x != y) return if (x < y) -1 else 1
            }
            return 0
        }
    }
}
