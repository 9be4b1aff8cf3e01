package com.bradania.mendeley.ai

import com.bradania.mendeley.translation.TranslationInlineMath
import com.bradania.mendeley.translation.TranslationModelInput
import com.bradania.mendeley.translation.TranslationOffload
import com.bradania.mendeley.translation.TranslationOffloadProvider
import com.bradania.mendeley.translation.TranslationPrompt
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.translation.TranslationTargetLanguage
import java.io.IOException
import kotlinx.coroutines.runBlocking

/**
 * Own-key translation: lets the shared [TranslationOffload] service translate through the
 * user's own endpoint.
 *
 * The synchronous carrier methods [runBlocking] over the suspend calls below. Every call goes
 * through the shared [OwnKeyConcurrency] limiter; rate-limited, unavailable or unreachable
 * servers report pressure to it, and a crowded call that a busy server refused is retried once.
 * After [noteUnreachable] the endpoint rests for [REST_MILLIS] before it is used again.
 */
class OwnKeyTranslation(
    private val settings: () -> OwnKeySettings?,
    private val client: () -> OwnKeyClient = { OwnKeyClient() },
    private val clock: () -> Long = System::currentTimeMillis,
    private val limiter: OwnKeyConcurrency = OwnKeyConcurrency.shared,
) : TranslationOffload.OwnKey {
    // Kept in memory only, so a new instance starts out usable.
    @Volatile private var restingUntil = 0L

    override val isActive: Boolean
        get() = settings()?.activeEngine() == AIEngine.OWN_KEY
    // With a clock before restingUntil the endpoint stays off; restingUntil starts at zero, so a
    // new instance is usable at once.
    override val isUsable: Boolean get() = isActive && clock() >= restingUntil

    // A second report while resting pushes the end out again by a full REST_MILLIS from now.
    override fun noteUnreachable() { restingUntil = clock() + REST_MILLIS }

    // Read on every access, so it follows the limiter's current allowance rather than a fixed
    // count.
    override val parallelism: Int get() = limiter.allowed
    override val providerName: String? get() = settings()?.readyEndpoint()?.providerName
    override val stampID: String? get() = settings()?.readyEndpoint()?.stampID

    override fun needsApproval(paper: String): Boolean {
        val s = settings() ?: return false
        val endpoint = s.readyEndpoint() ?: return false
        // An empty paper id never asks for approval; approval is kept per paper and endpoint host,
        // so changing host asks again.
        return paper.isNotEmpty() && !s.isApproved(paper, endpoint.host)
    }

    override fun approve(paper: String) {
        val s = settings() ?: return
        val endpoint = s.readyEndpoint() ?: return
        s.approve(paper, endpoint.host)
    }

    override fun estimateTokens(texts: List<String>): Int =
        OwnKeyEstimate.rounded(OwnKeyEstimate.translationTokens(texts))

    override fun translate(text: String, targetLanguage: String, glossary: String?): String =
        runBlocking { translateText(text, targetLanguage, glossary) }

    override fun makeGlossary(overview: String, targetLanguage: String): String =
        runBlocking { glossary(overview, targetLanguage) }

    suspend fun translateText(
        text: String,
        targetLanguage: String,
        glossary: String?,
    ): String {
        // An unknown label falls back to the current target instead of failing.
        val language = language(targetLanguage)
        val system = TranslationPrompt.instructions(
            language,
            glossary,
            TranslationInlineMath.carriesMarkers(text),
        )
        return call(system, TranslationPrompt.userTurn(TranslationModelInput.normalized(text), language))
    }

    suspend fun glossary(overview: String, targetLanguage: String): String =
        call(
            TranslationPrompt.glossaryInstructions(language(targetLanguage)),
            TranslationModelInput.normalized(overview),
        )

    /** One call behind the shared limiter, retried once when a busy server refused a crowded call. */
    private suspend fun call(system: String, user: String): String {
        var retried = false
        while (true) {
            limiter.acquire()
            try {
                val text = attempt(system, user)
                // Released before noteCalm, so the limiter's bookkeeping is settled before the
                // calm signal.
                limiter.release()
                limiter.noteCalm()
                return text
            } catch (pressure: OwnKeyClient.Failure) {
                val backPressure = pressure.kind == OwnKeyClient.Failure.Kind.RATE_LIMITED ||
                    pressure.kind == OwnKeyClient.Failure.Kind.UNAVAILABLE
                // Read before release, so it counts this call too: above one means other calls
                // were crowding the server when this one failed.
                val concurrent = limiter.inFlight > 1
                limiter.release()
                // Refusals, auth and request errors say nothing about load, so they are rethrown
                // without touching the limiter or retrying.
                if (!backPressure && pressure.kind != OwnKeyClient.Failure.Kind.NETWORK) {
                    throw inTheSessionsShape(pressure)
                }
                limiter.notePressure()
                // Only rate-limited or unavailable replies to a crowded call get the single retry;
                // a network failure, or a busy reply to a lone call, is reported as pressure and
                // then thrown.
                if (!retried && concurrent && backPressure) {
                    retried = true
                    continue
                }
                throw inTheSessionsShape(pressure)
            } catch (other: Throwable) {
                limiter.release()
                throw other
            }
        }
    }

    private suspend fun attempt(system: String, user: String): String {
        val httpClient = client()
        // Pressure reported by the client feeds the shared limiter.
        httpClient.onPressure = { limiter.notePressure() }
        return try {
            OwnKeyGate.complete(system, user, settings = settings(), client = httpClient).text
        } catch (failure: OwnKeyGate.Failure) {
            // Gate failures are mapped here so call() never treats them as back-pressure; only
            // OwnKeyClient failures reach its pressure branch.
            when (failure.reason) {
                OwnKeyGate.Failure.Reason.DECLINED ->
                    throw TranslationOffloadProvider.Declined("declined").callerError(failure)
                else ->
                    throw TranslationOffloadProvider.ServerRefusal("own key not ready").callerError(failure)
            }
        }
    }

    /**
     * Maps client failures onto the provider's error taxonomy: transient trouble becomes an
     * [IOException], a refusal becomes [TranslationOffloadProvider.Declined], and account or
     * request problems become [TranslationOffloadProvider.ServerRefusal].
     */
    private fun inTheSessionsShape(failure: OwnKeyClient.Failure): Throwable = when (failure.kind) {
        OwnKeyClient.Failure.Kind.RATE_LIMITED,
        OwnKeyClient.Failure.Kind.UNAVAILABLE,
        OwnKeyClient.Failure.Kind.NETWORK,
        -> IOException(failure.kind.name.lowercase(), failure)
        OwnKeyClient.Failure.Kind.REFUSED ->
            TranslationOffloadProvider.Declined("declined").callerError(failure)
        OwnKeyClient.Failure.Kind.UNAUTHORIZED,
        OwnKeyClient.Failure.Kind.REJECTED,
        OwnKeyClient.Failure.Kind.EMPTY,
        OwnKeyClient.Failure.Kind.IMAGES_UNSUPPORTED,
        -> TranslationOffloadProvider.ServerRefusal(failure.kind.name.lowercase()).callerError(failure)
    }

    /** Attaches [cause] to the receiver and returns it. */
    private fun <T : Throwable> T.callerError(cause: Throwable): T { initCause(cause); return this }

    companion object {
        /** How long an unreachable endpoint rests before it is used again. */
        const val REST_MILLIS = 60_000L

        /** Falls back to the current target language when the label is not recognised. */
        fun language(english: String): TranslationTargetLanguage =
            TranslationTargetLanguage.namedByEnglish(english) ?: TranslationTarget.current
    }
}
