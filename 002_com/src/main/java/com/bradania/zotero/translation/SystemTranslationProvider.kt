package com.bradania.zotero.translation

/**
 * The platform translation API behind the system engine.
 *
 * [acquire]/[release] let a provider hold its resources for a language pair while in use;
 * by default both do nothing.
 */
interface SystemTranslationProvider {
    fun availability(source: String, target: String): TranslationTarget.SystemAvailability

    suspend fun translate(
        texts: List<String>,
        source: String,
        target: String,
    ): List<String>?

    fun acquire(source: String, target: String) {}

    /**
     * The defaults do nothing, so callers may pair acquire and release for every provider whether
     * or not it holds resources.
     */
    fun release(source: String, target: String) {}
}
