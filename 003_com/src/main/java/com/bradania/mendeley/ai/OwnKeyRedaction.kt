package com.bradania.mendeley.ai

/**
 * Hides credentials in text before it is shown.
 */
object OwnKeyRedaction {

    /**
     * The first group keeps the "Bearer " prefix so only the token after it is replaced. A token
     * needs at least 8 characters to be hidden.
     */
    private val BEARER = Regex("""(\b[Bb]earer\s+)[A-Za-z0-9._~+/=\-]{8,}""")

    /** `api-key: …`, `x-api-key: …`, `"api_key": "…"`, `?api_key=…`. */
    private val API_KEY_HEADER = Regex(
        """((?i:x-api-key|api[_-]?key)["']?\s*[:=]\s*["']?)[A-Za-z0-9._\-]{8,}""",
    )

    /** Bare keys, outside any header. */
    private val SECRET_KEY = Regex("""\bsk-[A-Za-z0-9_\-]{16,}""")
    private val GOOGLE_KEY = Regex("""\bAIza[0-9A-Za-z_\-]{30,}""")

    fun redactKeys(text: String): String {
        if (text.isEmpty()) return text
        // Header-style patterns run before the bare-key patterns. The replacement "<key>" matches
        // none of the patterns, so text that is already redacted is never matched again.
        var out = BEARER.replace(text) { "${it.groupValues[1]}<key>" }
        out = API_KEY_HEADER.replace(out) { "${it.groupValues[1]}<key>" }
        // This catches "sk-" keys that have no label. A key already replaced after a label is
        // skipped because it now reads "<key>".
        out = SECRET_KEY.replace(out, "<key>")
        out = GOOGLE_KEY.replace(out, "<key>")
        return out
    }
}
