/*
 * Contract for a pluggable system translator: report availability for a language pair, translate a
 * batch of texts, and optionally acquire or release per-pair resources.
 */
package com.bradania.mendeley.translation

interface SystemTranslationProvider {
    fun availability(source: String, target: String): TranslationTarget.SystemAvailability

    suspend fun translate(texts: List<String>, source: String, target: String): List<String>

    /** 기본 구현은 아무것도 하지 않는다. */
    fun acquire(source: String, target: String) {}

    fun release(source: String, target: String) {}
}
