package com.bradania.mendeley.translation

import java.util.Locale

object TranslationTarget {

    enum class Route { ON_DEVICE, UNAVAILABLE }

    /** The stored language code: null when none was stored, empty when translation is off. */
    var storedCode: () -> String? = { null }

    /** Device language tags, most preferred first. */
    var deviceLanguages: () -> List<String> = {
        listOf(Locale.getDefault().toLanguageTag())
    }

    val selected: TranslationTargetLanguage?
        get() {
            // A stored code, even an empty one, overrides the device languages; only a null code
            // falls back to them.
            val code = storedCode()
            if (code != null) {
                return if (code.isEmpty()) null
                else TranslationTargetLanguage.named(code)
            }
            return TranslationTargetLanguage.preferred(deviceLanguages())
        }

    /** The selected language, or Japanese when none is selected. */
    val current: TranslationTargetLanguage
        get() = selected ?: TranslationTargetLanguage.JAPANESE

    /**
     * Null when nothing is selected or the selected language cannot be translated on device.
     */
    val translating: TranslationTargetLanguage?
        get() = selected?.takeIf { route(it) == Route.ON_DEVICE }

    fun route(language: TranslationTargetLanguage): Route =
        if (TranslationLanguageGate.statusOf(language.code) ==
            TranslationLanguageGate.Status.ON_DEVICE
        ) Route.ON_DEVICE else Route.UNAVAILABLE

    /**
     * With no selection the route is UNAVAILABLE, not the route of the Japanese fallback in
     * current.
     */
    val route: Route
        get() = selected?.let(::route) ?: Route.UNAVAILABLE

    /**
     * One entry per language in TranslationTargetLanguage.all, in that order.
     */
    fun choices(): List<Pair<TranslationTargetLanguage, Route>> =
        TranslationTargetLanguage.all.map { it to route(it) }
}
