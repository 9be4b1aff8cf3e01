package com.bradania.mendeley.translation

import java.util.Locale

object TranslationTarget {

    enum class Route { ON_DEVICE, SYSTEM, UNAVAILABLE }

    /** What the system translator says about a language pair. */
    enum class SystemAvailability {
        INSTALLED, SUPPORTED, UNSUPPORTED, UNKNOWN;
        val hasPair: Boolean get() = this == INSTALLED || this == SUPPORTED
    }

    /** Whether the on-device model can run here. */
    var modelRunsHere: () -> Boolean = { true }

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

    fun systemAvailability(
        source: String,
        target: String,
        system: SystemTranslationProvider? = SystemTranslation.provider,
    ): SystemAvailability = system?.availability(source, target) ?: SystemAvailability.UNSUPPORTED

    fun route(
        language: TranslationTargetLanguage,
        source: String = "en",
        system: SystemTranslationProvider? = SystemTranslation.provider,
    ): Route {
        val target = language.code
        // A target equal to the source never needs translating.
        if (TranslationSourceLanguage.sameLanguage(source, target)) return Route.UNAVAILABLE
        val pair = systemAvailability(source, target, system)
        if (!TranslationSourceLanguage.isEnglish(source)) {
            // Non-English sources skip the on-device model; an unknown system answer is still tried.
            return if (pair.hasPair || pair == SystemAvailability.UNKNOWN) Route.SYSTEM else Route.UNAVAILABLE
        }
        return when {
            TranslationLanguageGate.statusOf(target) == TranslationLanguageGate.Status.ON_DEVICE &&
                modelRunsHere() -> Route.ON_DEVICE
            pair.hasPair -> Route.SYSTEM
            else -> Route.UNAVAILABLE
        }
    }

    /** True only when the English-source model would be used but cannot run on this device. */
    fun takesModelWork(language: TranslationTargetLanguage, source: String = "en"): Boolean =
        !modelRunsHere() &&
            TranslationSourceLanguage.isEnglish(source) &&
            TranslationLanguageGate.statusOf(language.code) == TranslationLanguageGate.Status.ON_DEVICE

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
