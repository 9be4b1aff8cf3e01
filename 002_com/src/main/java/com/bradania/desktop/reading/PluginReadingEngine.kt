package com.bradania.desktop.reading

import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.TranslatePlugin
import com.bradania.mendeley.translation.ReadingTranslationEngine
import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import org.json.JSONObject

/**
 * The desktop [ReadingTranslationEngine], run through the translate plugin of
 * [PluginHost]. It has no UI; [call] and [runUnit] can be swapped for a lambda.
 */
object PluginReadingEngine : ReadingTranslationEngine {

    /** The control call — a lambda seam, defaulting to the real round trip. */
    var call: (JSONObject) -> JSONObject = { request ->
        PluginHost.translate.call(request, TranslatePlugin.Priority.LOCAL)
    }

    /**
     * The per-unit call — a second seam, defaulting to the plugin's own unit run.
     * A null result is turned into a [Refusal].
     */
    var runUnit: (TranslationUnitRun.Request) -> TranslationUnitRun.Result? = { unit ->
        PluginHost.translate.runUnit(unit, TranslatePlugin.Priority.LOCAL)
    }

    /**
     * Translate ONE block through the plugin, returning the text plus why it stopped.
     * An absent result is a [Refusal].
     */
    override fun translateUnit(
        unit: ReadingTranslationUnit,
        target: TranslationTargetLanguage,
        glossary: String?,
    ): ReadingTranslationEngine.Answer {
        // A null from runUnit never reaches the caller as an empty answer; it surfaces as a
        // Refusal instead.
        val result = runUnit(TranslationUnitRun.Request.of(unit, target, glossary))
            ?: throw Refusal("the engine could not run the unit")
        // When stoppedBy is null the answer carries a null reason rather than a default value.
        return ReadingTranslationEngine.Answer(result.text, result.stoppedBy?.wire)
    }

    /** A chapter glossary — the `glossary` op, a control call. */
    override fun glossary(overview: String, target: TranslationTargetLanguage): String {
        val request = JSONObject()
            .put("op", "glossary")
            .put("sourceText", overview)
        val answer = ask(request, target)
        // optString yields an empty string when "text" is absent, so a reply without text gives an
        // empty glossary rather than an exception.
        return answer.optString("text")
    }

    /**
     * One control call: the request gets the target language and the pipeline. A
     * non-empty `"error"` field is the host's refusal, raised.
     */
    private fun ask(
        request: JSONObject,
        target: TranslationTargetLanguage,
    ): JSONObject {
        // The caller's request object is modified in place; these keys overwrite any values
        // already set under them.
        request.put("targetLanguage", target.english)
        request.put("pipeline", 6)
        val answer = call(request)
        // A missing "error" reads as an empty string, so only a non-empty message counts as a
        // refusal.
        val error = answer.optString("error")
        if (error.isNotEmpty()) throw Refusal(error)
        return answer
    }

    /** Nothing is held open here. */
    override fun close() {}

    /** What the engine said back when it refused. */
    class Refusal(message: String) : Exception(message)
}
