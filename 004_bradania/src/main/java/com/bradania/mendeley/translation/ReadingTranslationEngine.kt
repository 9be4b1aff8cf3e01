/*
 * Defines the engine the reading translator calls, plus a local implementation over a model file.
 * local opens one LlamaTranslator and returns a wrapper around it. The wrapper sends each unit
 * through a new TranslationUnitRun and glossary requests straight to the translator. Closing the
 * wrapper closes that translator.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationTargetLanguage

import java.io.File

/**
 * Everything translation needs from a model: translate a unit and build a glossary.
 * close() releases the underlying model.
 */
interface ReadingTranslationEngine : AutoCloseable {

    /**
     * The optional glossary is passed through to the run's request. The answer carries the
     * translated text and the stop reason.
     */
    fun translateUnit(
        unit: ReadingTranslationUnit,
        target: TranslationTargetLanguage,
        glossary: String?,
    ): Answer

    fun glossary(overview: String, target: TranslationTargetLanguage): String

    /**
     * @param stoppedBy the wire value of the reason decoding stopped, or null if none was reported.
     */
    data class Answer(val text: String, val stoppedBy: String? = null)

    companion object {
        /** Wraps a local [LlamaTranslator] opened from [file]. */
        fun local(file: File): ReadingTranslationEngine {
            // The model is opened before the wrapper exists; callers own the engine and must close
            // it.
            val translator = LlamaTranslator.open(file.path)
            // The anonymous engine captures the opened translator, and every member works on that
            // single instance.
            return object : ReadingTranslationEngine {
                // Each call builds a fresh TranslationUnitRun over the one shared translator, so
                // no run state carries between units.
                override fun translateUnit(
                    unit: ReadingTranslationUnit,
                    target: TranslationTargetLanguage,
                    glossary: String?,
                ) = TranslationUnitRun(translator)
                    .run(TranslationUnitRun.Request.of(unit, target, glossary))
                    .let { Answer(it.text, it.stoppedBy?.wire) }

                // No TranslationUnitRun is involved here; the translator's glossary result is
                // returned unchanged.
                override fun glossary(overview: String, target: TranslationTargetLanguage) =
                    translator.glossary(overview, target)

                // Closing releases the shared translator; later translateUnit or glossary calls go
                // to a closed model.
                override fun close() = translator.close()
            }
        }
    }
}
