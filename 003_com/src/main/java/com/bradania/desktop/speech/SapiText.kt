package com.bradania.desktop.speech

import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Pure text → SAPI marshalling, kept apart from the engine and voice.
 *
 * - [rate] folds a speed multiplier onto the engine's −10…+10 scale. The fold is logarithmic: 1x sits
 *   at 0, equal speed ratios land on equal steps, and 3x hits +10.
 * - [langId] is the hexadecimal language id used in the `Language` attribute for each supported language.
 * - [markup] wraps [escape]d text in a `<voice required="Language=…">` element; null when there is no
 *   id for the language.
 */
object SapiText {

    fun rate(multiplier: Float): Int {
        // A zero, negative, NaN or infinite multiplier falls back to the engine's normal rate
        // rather than reaching ln, which would give −∞ or NaN.
        if (!multiplier.isFinite() || multiplier <= 0f) return 0
        // ln(1) = 0 gives 1x→0, 0.5x→−6, 3x→+10; the result is clamped to ±10.
        val steps = 10.0 * ln(multiplier.toDouble()) / ln(3.0)
        // Clamping keeps extremes in range: 0.1x gives about −21 steps and ends at −10, 5x gives
        // about +15 and ends at +10.
        return steps.roundToInt().coerceIn(-10, 10)
    }

    /**
     * Only the primary subtag counts, case-insensitively, so "EN-gb" and "en" both map to 409; a
     * null or empty language gives null.
     */
    fun langId(language: String?): String? = when (language?.lowercase()?.substringBefore('-')) {
        "en" -> "409" // 0x0409, en-US
        "ko" -> "412" // 0x0412, ko-KR
        "zh" -> "804" // 0x0804, zh-CN
        "ja" -> "411" // 0x0411, ja-JP
        else -> null
    }

    /**
     * The extra 16 chars leave room for a few entity expansions before the builder grows.
     */
    fun escape(text: String): String = buildString(text.length + 16) {
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            else -> append(c)
        }
    }

    /**
     * A `<voice>` element carrying [language], or null when there is no language id for it.
     */
    fun markup(text: String, language: String?): String? =
        langId(language)?.let { "<voice required=\"Language=$it\">${escape(text)}</voice>" }
}
