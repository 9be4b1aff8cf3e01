/*
 * Implements TranslationOffload.OwnKey, so the translation pipeline can send paper text to the
 * user's own endpoint through OwnKeyGate. Settings and client are supplied as functions and called
 * for every request, so a new install in OwnKey takes effect without rebuilding this object. The
 * blocking translate and makeGlossary wrap the suspend translateText and glossary, which build
 * prompts with TranslationPrompt and normalize text with TranslationModelInput. call maps gate and
 * client failures to Declined, ServerRefusal or IOException. Usability combines the active engine
 * with a resting window that noteUnreachable starts.
 */
package com.bradania.zotero.ai

import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.OwnKeyEstimate
import com.bradania.mendeley.translation.TranslationModelInput
import com.bradania.mendeley.translation.TranslationOffloadProvider
import com.bradania.zotero.translation.TranslationInlineMath
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.translation.TranslationPrompt
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * Translation through a reader-pointed endpoint (Zotero flavour, over its own [OwnKeySettings]).
 *
 * A paper needs the reader's approval for the endpoint's host before it is translated, and an
 * endpoint noted as unreachable is not usable again until [REST_MILLIS] have passed.
 */
class OwnKeyTranslation(
    private val settings: () -> OwnKeySettings?,
    private val client: () -> OwnKeyClient = { OwnKeyClient() },
    private val clock: () -> Long = System::currentTimeMillis,
) : TranslationOffload.OwnKey
{
    // Clock time until which the endpoint is skipped after it was unreachable
    @Volatile
    private var restingUntil: Long = 0

    // Active only when the settings choose the OWN_KEY engine; with null settings it is inactive.
    override val isActive: Boolean get() = settings()?.activeEngine() == AIEngine.OWN_KEY

    // For example, after a note at time 0, restingUntil is 60000: the endpoint is unusable at
    // 59999 and usable again from 60000.
    override val isUsable: Boolean get() = isActive && clock() >= restingUntil

    override fun noteUnreachable()
    {
        // Each call restarts the full wait from now rather than extending the previous one.
        restingUntil = clock() + REST_MILLIS
    }

    // Both providerName and stampID are null whenever no endpoint is ready.
    override val providerName: String? get() = settings()?.readyEndpoint()?.providerName

    override val stampID: String? get() = settings()?.readyEndpoint()?.stampID

    // With no settings or no ready endpoint there is no host to approve, so approval is never
    // asked for.
    override fun needsApproval(paper: String): Boolean
    {
        val settings = settings() ?: return false
        val endpoint = settings.readyEndpoint() ?: return false

        // An empty paper identifier never asks for approval.
        return paper.isNotEmpty() && !settings.isApproved(paper, endpoint.host)
    }

    override fun approve(paper: String)
    {
        // Approval is silently dropped when no endpoint is ready, since approvals are keyed by
        // paper and host.
        val settings = settings() ?: return
        val endpoint = settings.readyEndpoint() ?: return

        // Recorded by paper and the current endpoint's host, the same key that needsApproval
        // checks with isApproved.
        settings.approve(paper, endpoint.host)
    }

    // OwnKeyEstimate rounds the raw token estimate before it is reported.
    override fun estimateTokens(texts: List<String>): Int = OwnKeyEstimate.rounded(OwnKeyEstimate.translationTokens(texts))

    // runBlocking blocks the calling thread for the whole request.
    override fun translate(text: String, targetLanguage: String, glossary: String?): String =
        runBlocking { translateText(text, targetLanguage, glossary) }

    // Returns the model's glossary text as a string, which translate accepts as its glossary
    // argument.
    override fun makeGlossary(overview: String, targetLanguage: String): String =
        runBlocking { glossary(overview, targetLanguage) }

    /**
     * Sends the translation instructions as the system prompt and the normalized text as the user prompt.
     */
    suspend fun translateText(text: String, targetLanguage: String, glossary: String?): String =
        call(
            system = TranslationPrompt.instructions(
                target = language(targetLanguage),
                glossary = glossary,
                masked = TranslationInlineMath.carriesMarkers(text),
            ),
            user = TranslationModelInput.normalized(text),
        )

    // Takes the same path as translateText, but with glossary instructions and the overview as the
    // user text. No glossary or math masking is involved.
    suspend fun glossary(overview: String, targetLanguage: String): String =
        call(
            system = TranslationPrompt.glossaryInstructions(language(targetLanguage)),
            user = TranslationModelInput.normalized(overview),
        )

    // Translation and glossary requests both pass through here, so they share one failure mapping.
    private suspend fun call(system: String, user: String): String
    {
        try
        {
            // Settings and client are fetched fresh for this request, and the gate's default limit
            // of 8192 tokens applies.
            return OwnKeyGate.complete(system = system, user = user, settings = settings(), client = client()).text
        }
        catch (error: CancellationException)
        {
            // Cancellation passes through, never remapped into a translation error.
            throw error
        }
        catch (error: OwnKeyGate.Failure)
        {
            // A declined paper does not mark the endpoint as resting.
            throw if (error.reason == OwnKeyGate.Failure.Reason.DECLINED)
            {
                // OwnKeyMessage maps Declined to REFUSED.
                TranslationOffloadProvider.Declined("declined").causedBy(error)
            }
            else
            {
                // A NOT_READY gate failure, meaning no settings, endpoint or consent, is reported
                // as a ServerRefusal that keeps the gate failure as its cause.
                TranslationOffloadProvider.ServerRefusal("own key not ready").causedBy(error)
            }
        }
        catch (error: OwnKeyClient.Failure)
        {
            // RATE_LIMITED, UNAVAILABLE and NETWORK surface as IOException; authorization,
            // rejection and empty replies become server refusals.
            when (error.kind)
            {
                // The message is the lowercased kind name, for example unauthorized or
                // images_unsupported.
                OwnKeyClient.Failure.Kind.UNAUTHORIZED,
                OwnKeyClient.Failure.Kind.REJECTED,
                OwnKeyClient.Failure.Kind.EMPTY,
                OwnKeyClient.Failure.Kind.IMAGES_UNSUPPORTED,
                -> throw TranslationOffloadProvider.ServerRefusal(error.kind.name.lowercase()).causedBy(error)
                OwnKeyClient.Failure.Kind.REFUSED -> throw TranslationOffloadProvider.Declined("declined").causedBy(error)
                // Transient kinds become an IOException whose message is the lowercased kind, such
                // as rate_limited, with the client failure kept as the cause.
                OwnKeyClient.Failure.Kind.RATE_LIMITED,
                OwnKeyClient.Failure.Kind.UNAVAILABLE,
                OwnKeyClient.Failure.Kind.NETWORK,
                -> throw IOException(error.kind.name.lowercase(), error)
            }
        }
    }

    // Returns the receiver with its own type, so the result can be thrown directly in a throw
    // expression.
    private fun <T: Throwable> T.causedBy(cause: Throwable): T
    {
        // initCause throws if a cause was already set, so this suits only freshly built exceptions.
        initCause(cause)
        return this
    }

    companion object
    {
        // How long an unreachable endpoint is skipped before it is tried again
        const val REST_MILLIS = 60_000L

        // An English name with no matching language falls back to the current translation target.
        fun language(english: String): TranslationTargetLanguage = TranslationTargetLanguage.namedByEnglish(english) ?: TranslationTarget.current
    }
}
