package com.bradania.desktop.reading

import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.TranslatePlugin
import com.bradania.mendeley.translation.ReadingTranslationEngine
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import org.json.JSONObject

/**
 * A passage's translation, and its glossary, served by the desktop's Translate plugin through
 * [PluginHost]. [call] and [runUnit] are the delegate's seats and can be replaced.
 */
object PluginReadingEngine : ReadingTranslationEngine {

    override fun translateUnit(
        unit: ReadingTranslationUnit,
        target: TranslationTargetLanguage,
        glossary: String?,
    ): ReadingTranslationEngine.Answer {
        // A null result from the unit seat is thrown as a Refusal, so callers never receive an
        // empty answer.
        val result = runUnit(TranslationUnitRun.Request.of(unit, target, glossary))
            ?: throw Refusal("the engine could not run the unit")
        // The stop reason is passed on as its wire form, or null when the run was not stopped.
        return ReadingTranslationEngine.Answer(result.text, result.stoppedBy?.wire)
    }

    /**
     * A missing text field yields an empty string, not an error; only a non-empty error field
     * throws.
     */
    override fun glossary(overview: String, target: TranslationTargetLanguage): String =
        ask(JSONObject().put("op", "glossary").put("sourceText", overview), target).optString("text")

    /**
     * Sends [op] with the target language and pipeline through [call]; a non-empty `error` in
     * the answer is thrown as a [Refusal].
     */
    private fun ask(op: JSONObject, target: TranslationTargetLanguage): JSONObject =
        op.put("targetLanguage", target.english).put("pipeline", 7).let { request ->
            call(request).also {
                // optString returns an empty string for an absent error, so an empty error counts
                // as success.
                it.optString("error").takeIf(String::isNotEmpty)?.let { error -> throw Refusal(error) }
            }
        }

    /**
     * Nothing is held open here; the seats own whatever the plugin holds.
     */
    override fun close() {}

    /** A translation the delegate refused or failed to run. */
    class Refusal(message: String) : Exception(message)

    /**
     * The delegate's call seat; by default the Translate plugin at local priority.
     */
    var call: (JSONObject) -> JSONObject = { request ->
        PluginHost.translate.call(request, TranslatePlugin.Priority.LOCAL)
    }

    /**
     * The unit seat, shaped like [call]; by default the Translate plugin at local priority.
     */
    var runUnit: (TranslationUnitRun.Request) -> TranslationUnitRun.Result? = { request ->
        PluginHost.translate.runUnit(request, TranslatePlugin.Priority.LOCAL)
    }
}
