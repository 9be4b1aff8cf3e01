/*
 * Chooses the translation target language and decides how a language would be translated. The
 * selected language comes from the stored code, or from the device languages when no code is
 * stored. Routing combines the language gate status, the system provider's pair availability and
 * whether the model runs here into ON_DEVICE, SYSTEM or UNAVAILABLE. The function-typed vars are
 * replaceable hooks, and the getters re-read them on every access.
 */
package com.bradania.zotero.translation

import java.util.Locale
import com.bradania.mendeley.translation.TranslationLanguageGate

object TranslationTarget {

    // MARK: - Choice

    var storedCode: () -> String? = { null }

    val selected: TranslationTargetLanguage?
        get() {
            // An empty stored code means no target and gives null without falling back to the
            // device languages; only a null code falls through.
            storedCode()?.let { return if (it.isEmpty()) null else TranslationTargetLanguage.named(it) }
            return TranslationTargetLanguage.preferred(deviceLanguages())
        }

    val current: TranslationTargetLanguage
        get() = selected ?: TranslationTargetLanguage.JAPANESE

    /**
     * Null when the selected language has no route and takes no model work.
     */
    val translating: TranslationTargetLanguage?
        get() = selected?.takeIf { translates(it) }

    /**
     * A language also counts as translatable when its route is UNAVAILABLE but takesModelWork is
     * true.
     */
    fun translates(language: TranslationTargetLanguage, source: String = "en"): Boolean =
        route(language, source, SystemTranslation.provider) != Route.UNAVAILABLE ||
            takesModelWork(language, source)

    // MARK: - Routing

    var deviceLanguages: () -> List<String> = { listOf(Locale.getDefault().toLanguageTag()) }

    var modelRunsHere: () -> Boolean = { true }

    enum class SystemAvailability {
        INSTALLED, SUPPORTED, UNSUPPORTED, UNKNOWN;
        /**
         * UNKNOWN is not a pair here, but the non-English branch of route still accepts it.
         */
        val hasPair: Boolean get() = this == INSTALLED || this == SUPPORTED
    }

    enum class Route {
        ON_DEVICE, SYSTEM, UNAVAILABLE;
    }

    fun systemAvailability(
        source: String,
        target: String,
        system: SystemTranslationProvider? = SystemTranslation.provider,
    ): SystemAvailability = system?.availability(source, target) ?: SystemAvailability.UNSUPPORTED

    fun route(
        gate: TranslationLanguageGate.Status,
        system: SystemAvailability,
        modelRunsHere: Boolean,
        source: String = "en",
        target: String,
    ): Route {
        // The same source and target never route, whatever the availability.
        if (TranslationSourceLanguage.sameLanguage(source, target)) return Route.UNAVAILABLE
        // Non-English sources never go on device. For example, source "fr" with UNKNOWN gives
        // SYSTEM, while "en" with UNKNOWN and no ON_DEVICE gate gives UNAVAILABLE.
        if (!TranslationSourceLanguage.isEnglish(source)) {
            return if (system.hasPair || system == SystemAvailability.UNKNOWN) Route.SYSTEM
            else Route.UNAVAILABLE
        }
        return when {
            // ON_DEVICE takes precedence over SYSTEM when both are possible.
            gate == TranslationLanguageGate.Status.ON_DEVICE && modelRunsHere -> Route.ON_DEVICE
            system.hasPair -> Route.SYSTEM
            else -> Route.UNAVAILABLE
        }
    }

    fun route(
        language: TranslationTargetLanguage,
        source: String = "en",
        system: SystemTranslationProvider? = SystemTranslation.provider,
    ): Route = route(
        gate = TranslationLanguageGate.statusOf(language.code),
        system = systemAvailability(source, language.code, system),
        modelRunsHere = modelRunsHere(),
        source = source,
        target = language.code,
    )

    val route: Route
        get() = selected?.let { route(it) } ?: Route.UNAVAILABLE

    /**
     * This is the English case that the gate allows on device but that route cannot send to
     * ON_DEVICE because the model does not run here.
     */
    fun takesModelWork(language: TranslationTargetLanguage, source: String = "en"): Boolean =
        !modelRunsHere() &&
            TranslationSourceLanguage.isEnglish(source) &&
            TranslationLanguageGate.statusOf(language.code) == TranslationLanguageGate.Status.ON_DEVICE

    /**
     * Being inline, the lambda runs only when the route is not ON_DEVICE.
     */
    inline fun wantsModelWork(route: Route, takesModelWork: () -> Boolean): Boolean =
        route == Route.ON_DEVICE || takesModelWork()

    fun choices(): List<Pair<TranslationTargetLanguage, Route>> {
        // The hook is read once and shared by every language in the list.
        val runsHere = modelRunsHere()
        val source = "en"
        return TranslationTargetLanguage.all.map { lang ->
            lang to route(
                gate = TranslationLanguageGate.statusOf(lang.code),
                system = systemAvailability(source, lang.code),
                modelRunsHere = runsHere,
                source = source,
                target = lang.code,
            )
        }
    }
}
