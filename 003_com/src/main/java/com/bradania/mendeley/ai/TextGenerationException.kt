package com.bradania.mendeley.ai

import com.bradania.mendeley.translation.LlamaTranslator
import java.util.concurrent.CancellationException

class TextGenerationException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {

    enum class Reason {
        UNAVAILABLE,

        /** The prompt is too long. */
        PROMPT_TOO_LONG,

        /** Any other failure. */
        FAILED,

        REFUSED,
    }

    companion object {
        /**
         * Runs the block, rethrowing cancellation and text generation errors
         * as they are and wrapping any other exception with a reason.
         */
        internal inline fun <T> fromTranslator(block: () -> T): T {
            // Cancellation is rethrown first so coroutine cancellation is never turned into a
            // generation failure.
            try {
                return block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: TextGenerationException) {
                // Errors that already carry a reason keep it instead of being wrapped again as
                // FAILED.
                throw error
            } catch (cause: LlamaTranslator.PromptTooLong) {
                // This catch must come before the general one, or prompt length errors would be
                // reported as FAILED.
                throw TextGenerationException(Reason.PROMPT_TOO_LONG, cause)
            } catch (cause: Exception) {
                throw TextGenerationException(Reason.FAILED, cause)
            }
        }
    }
}
