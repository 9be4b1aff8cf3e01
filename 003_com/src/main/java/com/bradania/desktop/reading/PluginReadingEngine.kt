package com.bradania.desktop.reading

import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.TranslatePlugin
import com.bradania.mendeley.translation.ReadingTranslationEngine
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import org.json.JSONObject

/** The desktop reading engine: carries a reading unit structurally through the translate plugin,
 * rather than as a flat string. See [PluginHost] for the plugin. */
internal object PluginReadingEngine : ReadingTranslationEngine {

    /** Raised when the plugin answers with an error, or cannot run a unit at all. */
    class Refusal(message: String) : Exception(message)

    /** The call to the translate plugin; replaceable. */
    var call: (JSONObject) -> JSONObject =
        { PluginHost.translate.call(it, TranslatePlugin.Priority.LOCAL) }

    /** The structural call behind [translateUnit]; replaceable like [call]. */
    var runUnit: (TranslationUnitRun.Request) -> TranslationUnitRun.Result? =
        { PluginHost.translate.runUnit(it, TranslatePlugin.Priority.LOCAL) }

    override fun translateUnit(
        unit: ReadingTranslationUnit,
        target: TranslationTargetLanguage,
        glossary: String?,
    ): ReadingTranslationEngine.Answer {
        // A null result from the plugin is a refusal, so a unit never comes back silently
        // untranslated.
        val result = runUnit(TranslationUnitRun.Request.of(unit, target, glossary))
            ?: throw Refusal("the engine could not run the unit")
        // A null stoppedBy passes on as a null stop reason in the answer.
        return ReadingTranslationEngine.Answer(result.text, result.stoppedBy?.wire)
    }

    override fun glossary(overview: String, target: TranslationTargetLanguage): String {
        val request = JSONObject().put("op", "glossary").put("sourceText", overview)
        // A missing "text" in the answer gives an empty glossary rather than an exception.
        return ask(request, target).optString("text")
    }

    private fun ask(request: JSONObject, target: TranslationTargetLanguage): JSONObject {
        // Every plugin request carries the target language and pipeline 6; this mutates the
        // caller's request object before the call.
        request.put("targetLanguage", target.english).put("pipeline", 6)
        val answer = call(request)
        // A non-empty "error" in the answer is a refusal.
        val refusal = answer.optString("error")
        // The error check runs before the answer is returned, so callers only ever see answers
        // without an error text.
        if (refusal.isNotEmpty()) throw Refusal(refusal)
        return answer
    }

    /**
     * Each call goes straight to the plugin, so closing has nothing to release.
     */
    override fun close() {} // nothing held across calls
}
