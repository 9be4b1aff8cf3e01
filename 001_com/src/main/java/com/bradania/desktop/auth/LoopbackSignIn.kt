package com.bradania.desktop.auth

import android.net.Uri
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.MendeleyConfig
import com.bradania.mendeley.mendeley.OAuthCallback
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Browser sign-in with a loopback redirect.
 *
 * The authorize page is opened in the system browser, and the redirect to
 * `http://localhost:8765/oauth/callback` is received by HTTP listeners bound to the
 * loopback addresses only. The listeners are started *before* the browser opens, so the
 * redirect always lands.
 *
 * Each sign-in carries a one-time `state`; a redirect that does not carry it is answered
 * but never completes the sign-in.
 */
class LoopbackSignIn(
    /** Where the browser is launched, off the caller's thread. */
    private val blocking: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Sign in through the browser and return its callback. [onShown] receives the
     * authorize URL once the browser has been asked to open it and the listener is
     * live, so the link can be offered for copying by hand.
     *
     * The listeners are stopped whether this returns, fails, times out or is cancelled.
     */
    suspend fun authorize(
        onShown: (String) -> Unit = {},
        openBrowser: (String) -> Unit = ::browse,
    ): OAuthCallback {
        val redirect = Uri.parse("http://localhost:8765/oauth/callback")
        // Twenty-four random bytes give a 32-character URL-safe state with no padding, since 24
        // bytes is exactly 8 groups of 3, each 4 characters.
        val state = ByteArray(24)
            .also { SecureRandom().nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        val result = CompletableDeferred<OAuthCallback>()

        // The listeners are bound before the browser opens, so a redirect that comes back quickly
        // still finds one; PortInUse escapes before any page is shown.
        val servers = listen(redirect.port)
        try {
            servers.forEach { httpServer ->
                val path = redirect.path ?: "/"
                httpServer.createContext(path) { exchange ->
                    val request = Uri.parse("http://localhost${exchange.requestURI}")
                    // A missing or different state fails this check, so such a request gets a 400
                    // page and never completes the result.
                    val stateOk = request.getQueryParameter("state") == state
                    val code = request.getQueryParameter("code")
                    val error = request.getQueryParameter("error")

                    val ok = stateOk && code != null
                    val html = callbackPage(ok)
                    val body = html.toByteArray(Charsets.UTF_8)
                    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    // The body length is sent up front, so it must be the UTF-8 byte count, not
                    // the character count of the page.
                    exchange.sendResponseHeaders(if (stateOk) 200 else 400, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }

                    // A request that does not know our state is ignored, not trusted.
                    if (!stateOk) return@createContext

                    // Only the first matching redirect counts; complete ignores any later one,
                    // including one that reaches the other address family.
                    result.complete(OAuthCallback.of(code, error))
                }
                httpServer.start()
            }

            val url = "${MendeleyConfig.authorizeUrl()}&state=${Uri.encode(state)}"
            try {
                openPage(url, openBrowser)
            } catch (ending: CancellationException) {
                // The link is still surfaced before the cancellation goes on.
                onShown(url)
                throw ending
            }

            onShown(url)

            // After ten minutes this throws a cancellation, and the finally block still stops the
            // listeners.
            return withTimeout(TIMEOUT_MILLIS) { result.await() }
        } finally {
            // stop(0) closes each listener at once without waiting for open exchanges, so the port
            // is free again for the next sign-in even when this one is cancelled or times out.
            servers.forEach { it.stop(0) }
        }
    }

    /** Put [url] in front of the user's browser, on the [blocking] dispatcher. */
    suspend fun openPage(url: String, openBrowser: (String) -> Unit = ::browse) {
        withContext(blocking) {
            openBrowser(url)
        }
    }

    private fun callbackPage(ok: Boolean): String {
        val title = Strings[if (ok) "signin.callback.ok.title" else "signin.callback.fail.title"]
        val body = Strings[if (ok) "signin.callback.ok.body" else "signin.callback.fail.body"]
        return """<!doctype html><html><head><meta charset="utf-8"><title>Bradania</title>
            <style>body{font-family:system-ui,-apple-system,"Segoe UI",sans-serif;background:#FAF7F1;color:#1C1B17;
            display:flex;align-items:center;justify-content:center;height:100vh;margin:0}
            main{max-width:28rem;padding:2rem;text-align:center}h1{color:#1C4E52;font-size:1.4rem}</style></head>
            <body><main><h1>${escape(title)}</h1><p>${escape(body)}</p></main></body></html>"""
    }

    /**
     * Ampersands are replaced first, so the entities added by the later replacements are not
     * escaped twice.
     */
    private fun escape(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /** How long we wait for a sign-in in the browser before giving up. */
        private const val TIMEOUT_MILLIS = 10L * 60 * 1000

        /** Both loopbacks, one per address family. */
        internal val LOOPBACKS = listOf("127.0.0.1", "::1")

        /** The port the redirect is sent to. */
        fun port() = Uri.parse("http://localhost:8765/oauth/callback").port

        /**
         * Bind an HTTP server on [port] for each of [hosts].
         *
         * A bind failure on the first host, or on a later host this machine has, means
         * the port is taken: [PortInUse]. A later host the machine does not have is
         * skipped, as is a host whose server cannot be created for any other reason.
         * If anything fails, every server bound so far is released.
         */
        internal fun listen(port: Int, hosts: List<String> = LOOPBACKS): List<HttpServer> {
            val servers = ArrayList<HttpServer>()
            try {
                for (host in hosts) {
                    val address = InetAddress.getByName(host)
                    try {
                        servers.add(HttpServer.create(InetSocketAddress(address, port), 0))
                    } catch (e: BindException) {
                        // A bind failure on a later host is read as a busy port only if a socket
                        // can still be bound on that address; otherwise the machine lacks that
                        // family, such as IPv6, and that host is skipped.
                        if (host != hosts.first() && !hasAddress(address)) continue
                        throw PortInUse()
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Throwable) {
                servers.forEach {
                    // Each server is started before it is stopped so the stop call runs on a
                    // started server and its socket is released; a failing start is ignored so the
                    // stop still runs.
                    runCatching { it.start() }
                    it.stop(0)
                }
                throw e
            }
            return servers
        }

        /** Whether a socket can be bound on [address], i.e. whether this machine has it. */
        private fun hasAddress(address: InetAddress): Boolean =
            runCatching { ServerSocket(0, 1, address).close() }.isSuccess
    }

    /** The redirect port is already taken. */
    class PortInUse : Exception("port ${port()} in use")
}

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
