/*
 * Works out the reading pane's source language, translation route and blocking reason from
 * state.units and an optional system translator. language() feeds route, sharesWork and hold.
 * Detection is cached against the identity of the units list, so only a different list instance
 * triggers detection again.
 */
package com.bradania.mendeley.translation

// 回读栏的翻译源：读取 state 的单元，配合可选的系统翻译器判断源语、路由与阻碍。
class ReadingTranslationSource(
    private val state: ReadingTranslationState,
    private val systemTranslator: SystemTranslationProvider?,
) {
    // 源语检测结果按单元列表的身份缓存。
    @Volatile
    private var detected: Pair<List<ReadingTranslationUnit>, String>? = null

    // 检测源语；没有系统翻译器或没有单元时按英文。
    fun language(): String {
        // Without a system translator, the result is "en" with no detection and nothing cached.
        if (systemTranslator == null) return "en"
        val units = state.units
        // Compares by reference, so an equal but distinct list still forces detection.
        detected?.let { (cached, value) -> if (cached === units) return value }
        val value = when {
            units.isEmpty() -> "en"
            else -> TranslationSourceLanguage.detect(units.map { it.text })
        }
        // The write is volatile; two threads may both detect, and the last write wins.
        detected = units to value
        return value
    }

    fun route(target: TranslationTargetLanguage): TranslationTarget.Route =
        TranslationTarget.route(target, language(), systemTranslator)

    // 端上路由，或目标需要模型工作时，才参与共享工作。
    fun sharesWork(target: TranslationTargetLanguage): Boolean =
        route(target) == TranslationTarget.Route.ON_DEVICE ||
            TranslationTarget.takesModelWork(target, language())

    // 翻译的阻碍：同语言、不支持，或系统语言包缺失且不能先交给模型工作。
    fun hold(target: TranslationTargetLanguage): SourceHold? {
        // An empty unit list never reports a hold.
        if (state.units.isEmpty()) return null
        val source = language()
        if (TranslationSourceLanguage.sameLanguage(source, target.code)) {
            return SourceHold.SAME_LANGUAGE
        }
        // Uses the source already computed, so the route matches the language check above.
        return when (TranslationTarget.route(target, source, systemTranslator)) {
            TranslationTarget.Route.ON_DEVICE -> null
            TranslationTarget.Route.UNAVAILABLE -> {
                // No route is acceptable when model work can still handle the target.
                if (TranslationTarget.takesModelWork(target, source)) null
                else SourceHold.UNSUPPORTED
            }
            TranslationTarget.Route.SYSTEM -> {
                val available = TranslationTarget.systemAvailability(source, target.code, systemTranslator) ==
                    TranslationTarget.SystemAvailability.INSTALLED
                // Offload is allowed first only when model work applies and the current offload
                // exists and is usable.
                val allowOffloadFirst = TranslationTarget.takesModelWork(target, source)
                    && (TranslationOffload.current?.isUsable == true)
                if (available || allowOffloadFirst) null else SourceHold.PACK_MISSING
            }
        }
    }
}
