package com.bradania.desktop.ai

import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.TranslatePlugin
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.ai.TextGenerationException
import com.bradania.mendeley.ai.TextGenerator
import com.bradania.mendeley.translation.LlamaTranslator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible

/**
 * Adapts the on-device model behind [plugin] to the [TextGenerator] boundary.
 *
 * [complete] runs the plugin call on the IO dispatcher and lets the plugin stop
 * once the calling job is no longer active.
 *
 * Errors map to [TextGenerationException]: a missing output or text is
 * UNAVAILABLE, a [LlamaTranslator.PromptTooLong] is PROMPT_TOO_LONG, and any
 * other exception is FAILED.
 *
 * [modelID] is the display name of the active AI model at construction time.
 */
class PluginTextGenerator(
    private val plugin: () -> TranslatePlugin =
        { PluginHost.translate },
) : TextGenerator {
    // Read once when the generator is built; switching the active model afterwards does not change
    // this value.
    override val modelID: String = TranslationModelStore.activeAIModel().displayName

    override suspend fun complete(
        system: String,
        user: String,
    ): String {
        val coroutineContext = currentCoroutineContext()
        // The job is captured here so the plugin's stop check can poll it from the IO thread.
        val job = coroutineContext.job
        val output =
            try {
                runInterruptible(Dispatchers.IO) {
                    // The stop lambda returns true once the calling job is cancelled or finished,
                    // letting the plugin end early.
                    plugin().complete(system, user, TranslatePlugin.Priority.LOCAL) { !job.isActive }
                }
            } catch (thrown: CancellationException) {
                // Cancellation is rethrown unchanged so it is never wrapped as a FAILED generation
                // error.
                throw thrown
            } catch (thrown: TextGenerationException) {
                // Already typed errors pass through so their reason is kept.
                throw thrown
            } catch (typed: LlamaTranslator.PromptTooLong) {
                throw TextGenerationException(TextGenerationException.Reason.PROMPT_TOO_LONG, typed)
            } catch (thrown: Exception) {
                // This catch must stay last; placed earlier it would turn PromptTooLong and
                // cancellation into FAILED.
                throw TextGenerationException(TextGenerationException.Reason.FAILED, thrown)
            }
        // A null output or null text both report UNAVAILABLE.
        return output?.text ?: throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE)
    }
}
