/*
 * Turns a JSON object into a typed whitelist of models plus optional settings. decode checks each
 * "models" entry one field at a time and drops any entry that fails a check. It then reads the
 * top-level fields through the private string helper, which treats blank text as missing.
 * OwnKeyProvider normalises base URLs and parses dialects.
 */
package com.bradania.mendeley.ai

import org.json.JSONArray
import org.json.JSONObject

// Whitelist of models that may be offered, together with how to reach each of them.
data class MainlandAIConfig(
    val enabled: Boolean,
    val models: List<Model>,
    val blockedTerms: List<String> = emptyList(),
    val onlineNumber: String? = null,
    val termsUrl: String? = null,
    val reportUrl: String? = null,
    val maxAgeDays: Int = DEFAULT_MAX_AGE_DAYS,
) {
    data class Model(
        val provider: String,
        val service: String,
        val filing: String,
        val baseUrl: String,
        val dialect: OwnKeyProvider.Dialect,
        val models: List<String>,
    )

    companion object {
        const val DEFAULT_MAX_AGE_DAYS = 30

        // Returns null when value is not a JSONObject; malformed model entries are skipped.
        fun decode(value: Any?): MainlandAIConfig? {
            val obj = value as? JSONObject ?: return null
            val arr = obj.optJSONArray("models")
            // A missing or non-array "models" field gives an empty list rather than a null config.
            val models = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val m = arr?.optJSONObject(i) ?: return@mapNotNull null
                val provider = m.string("provider") ?: return@mapNotNull null
                val service = m.string("service") ?: return@mapNotNull null
                val filing = m.string("filing") ?: return@mapNotNull null
                val baseURL = m.string("baseURL") ?: return@mapNotNull null
                val base = OwnKeyProvider.normalizedBaseUrl(baseURL) ?: return@mapNotNull null
                // The https check runs on the normalised URL, so it applies to the value that is
                // stored.
                if (!base.startsWith("https://")) return@mapNotNull null
                val dialect = OwnKeyProvider.Dialect.of(m.opt("dialect") as? String) ?: return@mapNotNull null
                val ids = m.optJSONArray("models") ?: return@mapNotNull null
                val list = (0 until ids.length()).mapNotNull {
                    (ids.opt(it) as? String)?.trim()?.takeIf(String::isNotEmpty)
                }
                // Ids that are not strings or are blank were already dropped, so an entry whose
                // ids all drop is skipped.
                if (list.isEmpty()) return@mapNotNull null
                Model(provider, service, filing, base, dialect, list)
            }
            val terms = obj.opt("blockedTerms")?.let { b ->
                (0 until ((b as? JSONArray)?.length() ?: 0)).mapNotNull {
                    ((b as JSONArray).opt(it) as? String)?.trim()?.takeIf(String::isNotEmpty)
                }
            } ?: emptyList()
            // enabled is true only for an actual JSON boolean true. For maxAgeDays, 0 or -5
            // becomes 1, 7.9 becomes 7, and a missing or non-numeric value gives 30.
            return MainlandAIConfig(
                enabled = obj.opt("enabled") as? Boolean ?: false,
                models = models,
                blockedTerms = terms,
                onlineNumber = obj.string("onlineNumber"),
                termsUrl = obj.string("termsURL"),
                reportUrl = obj.string("reportURL"),
                maxAgeDays = (obj.opt("maxAgeDays") as? Number)?.toInt()
                    ?.coerceAtLeast(1) ?: DEFAULT_MAX_AGE_DAYS,
            )
        }

        /**
         * Trims the value and maps empty text to null: "  " gives null and " x " gives "x".
         */
        private fun JSONObject.string(name: String) =
            (opt(name) as? String)?.trim()?.takeIf(String::isNotEmpty)
    }
}
