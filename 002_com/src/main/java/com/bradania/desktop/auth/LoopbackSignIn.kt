package com.bradania.desktop.auth

import android.net.Uri

import com.bradania.zotero.zotero.SignInPageClock
import com.bradania.zotero.zotero.ZoteroConfig
import com.bradania.zotero.zotero.ZoteroCredentials
import com.bradania.zotero.zotero.ZoteroOAuth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Loopback authorization flow: request token -> open the Zotero
 * authorize page -> receive the callback at the local listener ->
 * exchange the verifier for credentials.
 *
 * The flow never proceeds unless the callback can be received
 * ([registerScheme] or [canReceive]). That check runs before the
 * request token is minted, so the user is not sent to a consent page
 * whose answer nobody could take.
 */
class LoopbackSignIn(
    private val requestToken: suspend () -> ZoteroOAuth.RequestToken = { ZoteroOAuth.requestToken() },
    private val accessToken: suspend (ZoteroOAuth.RequestToken, String) -> ZoteroCredentials =
        { token, verifier -> ZoteroOAuth.accessToken(token, verifier) },
    private val listen: (callback: (String) -> Boolean) -> AutoCloseable = { callback ->
        OAuthCallbackRelay.listen(callback)
    },
    private val registerScheme: () -> Boolean = OAuthCallbackRelay::registerAsCallbackHandler,
    private val canReceive: () -> Boolean = OAuthCallbackRelay::canReceiveCallbacks,
    private val blocking: CoroutineDispatcher = Dispatchers.IO,
    now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val pageClock = SignInPageClock(now)

    /**
     * How long the consent page has been shown, as tracked by the page
     * clock, or null when it reports nothing.
     */
    val webPageMillis: Long? get() = pageClock.millis()

    /**
     * Which step the flow is in. It is written immediately before each
     * step, and may be read from another thread while a step is in
     * flight, so the field is `@Volatile`.
     */
    @Volatile
    var stage: Stage = Stage.CALLBACK
        // Written only by authorize, which sets it before each step it starts.
        private set

    suspend fun authorize(
        onPageOpened: (String) -> Unit = {},
        /**
         * Runs the moment the browser answers, before the network
         * exchange that follows.
         */
        onAnswered: () -> Unit = {},
        openBrowser: (String) -> Unit = defaultBrowserOpener,
    ): Outcome {
        // The callback has to be receivable before the user is sent to the
        // consent page.
        stage = Stage.CALLBACK
        // Registering the scheme is tried first; canReceive is only consulted when registration
        // reports false.
        val callbackReady = withContext(blocking) { registerScheme() || canReceive() }
        if (!callbackReady) throw CallbackUnavailable()

        stage = Stage.REQUEST_TOKEN
        val token = requestToken()

        // Whichever way the flow ends (answer accepted, deadline,
        // cancellation, or a local failure), the local listener is released.
        val verifier = CompletableDeferred<String?>()
        // The stage returns to CALLBACK while the listener starts, so a failure here is reported
        // against the callback step rather than the request token.
        stage = Stage.CALLBACK
        val callback = try {
            listen { query ->
                val uri = Uri.parse("http://localhost/oauth/callback?$query")
                // A callback carrying another request token is refused with false and leaves the
                // verifier pending, so a stale or unrelated redirect cannot end the wait.
                if (uri.getQueryParameter("oauth_token") != token.token) return@listen false
                // Only a callback for our request token counts; once it has
                // arrived, the page clock stops.
                pageClock.ended()
                verifier.complete(
                    uri.getQueryParameter("oauth_verifier")?.takeIf { it.isNotBlank() },
                )
                true
            }
        } catch (e: Exception) {
            // Any failure to start the listener surfaces as CallbackUnavailable, the same error as
            // having no receiver at all.
            throw CallbackUnavailable(e)
        }
        return try {
            // The page exists from here on, so the clock starts with it.
            stage = Stage.BROWSER
            pageClock.shown()
            val url = ZoteroConfig.authorizeUrl(token.token)
            try {
                openPage(url, openBrowser)
            } catch (cancelled: CancellationException) {
                // Cancellation while the browser is being opened still counts as the page having
                // been shown, so the clock is stopped, not reset.
                pageClock.ended()
                throw cancelled
            } catch (cannotOpen: Exception) {
                // The page was never shown, so the clock is reset rather
                // than stopped.
                pageClock.reset()
                throw cannotOpen
            }
            onPageOpened(url)

            val answer = try {
                // The wait is bounded by TIMEOUT_MILLIS, ten minutes (10 * 60 * 1000 ms = 600000).
                withTimeout(TIMEOUT_MILLIS) {
                    // A missing or blank verifier completes with null.
                    verifier.await()
                }
            } catch (e: TimeoutCancellationException) {
                // On timeout the clock is forgotten rather than stopped, so a page left open past
                // the deadline does not report an elapsed time.
                pageClock.forget()
                throw e
            } catch (cancelled: CancellationException) {
                pageClock.ended()
                throw cancelled
            }
            // No verifier is reported as a denial.
            answer
                ?.let {
                    // The stage moves to ACCESS_TOKEN only when a verifier arrived; a denial
                    // leaves it at BROWSER.
                    stage = Stage.ACCESS_TOKEN
                    onAnswered()
                    Outcome.SignedIn(accessToken(token, it))
                }
                ?: Outcome.Denied("denied")
        } catch (e: Throwable) {
            // The listener is closed on every failure path, including cancellation and timeout,
            // before the throwable is rethrown; the success path closes it in the also block
            // below, so each path closes it once.
            callback.close()
            throw e
        }.also {
            callback.close()
        }
    }

    /**
     * Hands the page to the system browser on the [blocking] dispatcher,
     * so a slow hand-off does not hold up the caller's thread.
     */
    suspend fun openPage(
        url: String,
        openBrowser: (String) -> Unit = defaultOpenPageBrowser,
    ) {
        withContext(blocking) { openBrowser(url) }
    }

    sealed class Outcome {
        /** Sign-in finished with credentials. */
        data class SignedIn(val credentials: ZoteroCredentials) : Outcome()

        /** The consent page returned no verifier. */
        data class Denied(val error: String) : Outcome()
    }

    /**
     * Steps of the sign-in flow, each with its wire name.
     */
    enum class Stage(val wire: String) {
        /** Setting up the callback listener. */
        CALLBACK("callback"),

        /** Fetching the request token. */
        REQUEST_TOKEN("request-token"),

        /** The consent page is open and waiting for an answer. */
        BROWSER("browser"),

        /** Exchanging the verifier for credentials. */
        ACCESS_TOKEN("access-token"),

        /** Reading the account's entitlements. */
        ENTITLEMENTS("entitlements"),
    }

    /**
     * The local callback could not be set up: nothing can receive it, or
     * the listener failed to start.
     */
    class CallbackUnavailable(cause: Throwable? = null) :
        Exception("the sign-in callback could not be set up", cause)

    // Holds the shared answer deadline used by authorize.
    companion object {
        /** How long to wait for an answer from the consent page. */
        private const val TIMEOUT_MILLIS = 10 * 60 * 1000L
    }
}

/** The browser hand-off the sign-in uses unless given another. */
private val defaultBrowserOpener: (String) -> Unit = { browse(it) }

private val defaultOpenPageBrowser: (String) -> Unit = { browse(it) }

/**
 * Schemes [browse] hands to the outside world unless told otherwise.
 */
val WEB_SCHEMES: Set<String> = setOf("https", "mailto")

/**
 * Whether [url] is a well-formed link whose scheme is one of [allowed].
 *
 * Web links need an authority; other schemes need a non-empty
 * scheme-specific part.
 */
fun browsable(url: String, allowed: Set<String> = WEB_SCHEMES): Boolean {
    // An empty string is never a link.
    if (url.isEmpty()) return false
    // Whitespace or control characters anywhere disqualify the link outright.
    if (url.any { it.isWhitespace() || it.isISOControl() }) return false
    // A string that java.net.URI rejects as malformed counts as not browsable instead of throwing.
    val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return false
    // Schemes are compared lowercased, so "HTTPS:" passes the same check as "https:".
    val scheme = uri.scheme?.lowercase() ?: return false
    if (scheme !in allowed) return false
    return when (scheme) {
        "http", "https" -> !uri.rawAuthority.isNullOrEmpty()
        else -> !uri.rawSchemeSpecificPart.isNullOrEmpty()
    }
}

/**
 * Sends [url] out, and throws before anything else if it should not have.
 */
fun browse(url: String, allowed: Set<String> = WEB_SCHEMES) {
    // Every route below runs only after this check, so a rejected link never reaches a process or
    // the desktop.
    require(browsable(url, allowed)) { "not a link this app opens" }
    // On Linux, hand the link to xdg-open directly; only if that process
    // cannot be started do we fall through to the other routes.
    if (System.getProperty("os.name").lowercase().startsWith("linux")) {
        // The link goes in as its own argument with no shell, so its characters are never
        // interpreted as a command.
        if (runCatching { ProcessBuilder("xdg-open", url).redirectErrorStream(true).start() }.isSuccess) return
    }
    if (java.awt.Desktop.isDesktopSupported() &&
        java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)
    ) {
        java.awt.Desktop.getDesktop().browse(java.net.URI(url))
        return
    }
    // No desktop browse support: use the platform's opener, passing the link
    // as its own argument. Windows has no such fallback here.
    val os = System.getProperty("os.name").lowercase()
    // On Windows with no desktop browse support, the call fails rather than silently doing
    // nothing.
    if (os.startsWith("windows")) throw UnsupportedOperationException("no browser to hand the link to")
    val command = if (os.startsWith("mac")) listOf("open", url)
    else listOf("xdg-open", url)
    ProcessBuilder(command).start()
}
