/*
 * Adapts OwnKeyGate to the TextGenerator interface, so callers such as PaperCardBuilder only ever
 * see TextGenerationException reasons. modelID comes from the endpoint given at construction. The
 * gate works out the ready endpoint from settings again on every call.
 */
package com.bradania.zotero.ai

import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.OwnKeyEndpoint
import com.bradania.mendeley.ai.TextGenerationException
import com.bradania.mendeley.ai.TextGenerator
import java.util.concurrent.CancellationException

/**
 * A [TextGenerator] that answers through an endpoint the reader brought a key for.
 *
 * [complete] goes through [OwnKeyGate]. Every way the answer can go missing is mapped to a
 * [TextGenerationException]: a [OwnKeyGate.Failure.Reason.DECLINED] gate failure becomes
 * [TextGenerationException.Reason.REFUSED], any other gate failure
 * [TextGenerationException.Reason.UNAVAILABLE], and any other exception
 * [TextGenerationException.Reason.FAILED].
 */
class OwnKeyTextGenerator(
    private val endpoint: OwnKeyEndpoint,
    private val settings: OwnKeySettings? = OwnKey.live,
    private val client: OwnKeyClient = OwnKeyClient(),
) : TextGenerator {
    /**
     * PaperCardBuilder records this display name on every card it parses from this generator's
     * output.
     */
    override val modelID: String get() = endpoint.displayName

    override suspend fun complete(system: String, user: String): String
    {
        return try
        {
            // Asks for at most 4096 tokens, half the gate's default. The positional argument is
            // maxTokens.
            OwnKeyGate.complete(
                system = system,
                user = user,
                4096,
                settings = settings,
                client = client,
            ).text
        }
        catch (error: CancellationException)
        {
            // Cancellation is rethrown unchanged so the coroutine can stop; the generic Exception
            // catch below would otherwise turn it into FAILED.
            throw error
        }
        catch (error: OwnKeyGate.Failure)
        {
            // Only DECLINED counts as a refusal of the content; every other gate reason means the
            // own key cannot be used right now.
            throw TextGenerationException(
                reason = if (error.reason == OwnKeyGate.Failure.Reason.DECLINED)
                {
                    TextGenerationException.Reason.REFUSED
                }
                else
                {
                    // Besides DECLINED, the gate only fails with NOT_READY, meaning no settings,
                    // no ready endpoint or no consent.
                    TextGenerationException.Reason.UNAVAILABLE
                },
                cause = error,
            )
        }
        catch (error: Exception)
        {
            // Client failures such as RATE_LIMITED or NETWORK end up here as FAILED. The original
            // exception is kept as the cause, so OwnKeyMessage can still find it by walking the
            // cause chain.
            throw TextGenerationException(reason = TextGenerationException.Reason.FAILED, cause = error)
        }
    }
}
