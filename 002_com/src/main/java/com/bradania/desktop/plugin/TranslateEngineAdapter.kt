/*
 * Adapts a LlamaTranslator to both TranslatePlugin's engine and TranslationUnitRun's engine. It
 * reports the opened model id and forwards completion, glossary and close to the translator.
 */
package com.bradania.desktop.plugin

import com.bradania.mendeley.translation.LlamaTranslator
import com.bradania.mendeley.translation.TranslationUnitRun
internal class TranslateEngineAdapter(
    private val translator: LlamaTranslator,
    private val opened: String
) : TranslatePlugin.TranslateEngine, TranslationUnitRun.Engine by translator {
    override val modelId: String get() = opened
    override fun complete(system: String, user: String, isCancelled: () -> Boolean): LlamaTranslator.Output = translator.complete(system, user, isCancelled)
    /**
     * The target passes through TranslatePlugin.row before it reaches the translator.
     */
    override fun glossary(overview: String, target: String): String = translator.glossary(overview, TranslatePlugin.row(target))
    override fun close() = translator.close()
}
