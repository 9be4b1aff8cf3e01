package com.bradania.zotero.translation

/**
 * The state's source language, detected from its units and kept against the unit list it
 * was detected from, so it is detected again only when that list changes.
 */
class ReadingTranslationSource(
    private val state: ReadingTranslationState,
    private val systemTranslator: SystemTranslationProvider?,
) {
    /**
     * Holds the unit list and its language together in one reference, so a reader never sees a
     * language paired with a different list.
     */
    @Volatile
    private var detected: Pair<List<ReadingTranslationUnit>, String>? = null

    /** Falls back to English without a system translator or without units. */
    fun language(): String {
        if (systemTranslator == null) return "en"
        val units = state.units
        // Identity, not equality: a new list with equal units is detected again.
        detected?.let { (of, language) ->
            if (of === units) return language
        }
        // An empty unit list never reaches detection and is taken as English.
        val language = if (units.isEmpty()) "en" else TranslationSourceLanguage.detect(units.map { it.text })
        detected = units to language
        return language
    }

    fun route(target: TranslationTargetLanguage): TranslationTarget.Route =
        TranslationTarget.route(target, language(), systemTranslator)

    /** Whether this target is met on device or takes model work. */
    fun sharesWork(target: TranslationTargetLanguage): Boolean =
        route(target) == TranslationTarget.Route.ON_DEVICE ||
            TranslationTarget.takesModelWork(target, language())

    /**
     * Why a pass for [target] is held, or null once the pass can start.
     */
    fun hold(target: TranslationTargetLanguage): SourceHold? {
        val units = state.units
        // With no units there is nothing to hold, so the pass may start at once.
        if (units.isEmpty()) return null
        val source = language()
        // Checked before routing, so a same-language target is held even when a route exists.
        if (TranslationSourceLanguage.sameLanguage(source, target.code)) return SourceHold.SAME_LANGUAGE
        return when (TranslationTarget.route(target, source, systemTranslator)) {
            TranslationTarget.Route.ON_DEVICE -> null
            TranslationTarget.Route.UNAVAILABLE ->
                if (TranslationTarget.takesModelWork(target, source)) null else SourceHold.UNSUPPORTED
            TranslationTarget.Route.SYSTEM -> {
                val installed = TranslationTarget.systemAvailability(source, target.code, systemTranslator) ==
                    TranslationTarget.SystemAvailability.INSTALLED
                // A missing pack is not a hold when the model work can go to a usable offload.
                val pcFirst = TranslationTarget.takesModelWork(target, source) && TranslationOffload.current?.isUsable == true
                if (installed || pcFirst) null else SourceHold.PACK_MISSING
            }
        }
    }
}
