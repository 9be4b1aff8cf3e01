package com.bradania.desktop.auth

import android.net.Uri
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.mendeley.MendeleyConfig
import com.bradania.mendeley.mendeley.OAuthCallback
import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * Desktop sign-in: open Mendeley in the system browser, catch the OAuth callback on a one-shot
 * loopback server, and return the code or error. The redirect URI is
 * `http://localhost:8765/oauth/callback`, so the callback server binds port 8765 on loopback.
 */
class LoopbackSignIn {

    /** Thrown when the callback port can't be bound because something else holds it. */
    class PortInUse : Exception("port ${port()} in use")

    /**
     * Starts the listener, opens the browser, waits for the callback, returns the code/error.
     * @param onShown invoked right after the browser has been asked to open (so the UI can show "open your browser").
     * @throws PortInUse if the callback port can't be bound on 127.0.0.1.
     */
    suspend fun authorize(
        onShown: () -> Unit = {},
        openBrowser: (String) -> Unit = ::browse,
    ): OAuthCallback {
        val redirect = Uri.parse("http://localhost:8765/oauth/callback")
        // 24 bytes (192 bits) of secure random state, base64url without padding.
        val stateBytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        // 24 bytes encode to exactly 32 URL-safe characters, so no padding is needed.
        val state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes)
        val result = CompletableDeferred<OAuthCallback>()

        // Bind loopback explicitly on both families so the callback arrives whether the browser
        // resolves "localhost" to 127.0.0.1 or ::1.
        val servers = listOf("127.0.0.1", "::1").mapNotNull { host ->
            try {
                // A backlog of 0 lets the system choose its default queue length.
                HttpServer.create(InetSocketAddress(InetAddress.getByName(host), redirect.port), 0)
            } catch (e: BindException) {
                // Only an IPv4 bind conflict is fatal; IPv6 is a best-effort extra listener.
                if (host == "127.0.0.1") throw PortInUse() // primary family taken → real conflict
                null                                       // ::1 can't be bound — skip it
            } catch (e: Exception) {
                // Any other failure, such as no IPv6 stack, drops that host silently.
                null
            }
        }
        try {
            for (server in servers) {
                val path = redirect.path ?: "/"
                server.createContext(path) { exchange ->
                val query = Uri.parse("http://localhost" + exchange.requestURI)
                val stateMatches = query.getQueryParameter("state") == state
                val code = query.getQueryParameter("code")
                val error = query.getQueryParameter("error")
                val status = if (stateMatches) 200 else 400
                // A matching state with an error and no code shows the failure page but still
                // completes with that error.
                val body = callbackPage(stateMatches && code != null).toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                // The response goes out before the state check, so a stray request still gets a
                // 400 page but never completes the result and cannot end the wait.
                if (!stateMatches) return@createContext // ignore unsolicited requests (don't cancel yet)
                // Only the first matching callback counts; complete() ignores later ones,
                // including a duplicate arriving on the other address family.
                result.complete(OAuthCallback.of(code, error))
                }
                server.start()
            }

            // Open the consent page; the provider redirects to `redirect` once the user approves.
            val authorizeUrl = MendeleyConfig.authorizeUrl() + "&state=" + Uri.encode(state)
            openBrowser(authorizeUrl)
            onShown()

            // After 600000 ms (10 minutes) this throws a timeout cancellation exception instead of
            // returning.
            return withTimeout(TIMEOUT_MILLIS) { result.await() }
        } finally {
            // This runs on success, timeout and cancellation alike, so the port is always
            // released; stop(0) closes without waiting for in-flight exchanges.
            servers.forEach { it.stop(0) }
        }
    }

    /** Friendly page shown in the browser after the authorization attempt. */
    private fun callbackPage(ok: Boolean): String {
        val title = Strings.get(if (ok) "signin.callback.ok.title" else "signin.callback.fail.title")
        val body = Strings.get(if (ok) "signin.callback.ok.body" else "signin.callback.fail.body")
        return """<!doctype html><html><head><meta charset="utf-8"><title>Bradania</title>
            <style>body{font-family:system-ui,-apple-system,"Segoe UI",sans-serif;background:#FAF7F1;color:#1C1B17;
            display:flex;align-items:center;justify-content:center;height:100vh;margin:0}
            main{max-width:28rem;padding:2rem;text-align:center}h1{color:#1C4E52;font-size:1.4rem}</style></head>
            <body><main><h1>${escape(title)}</h1><p>${escape(body)}</p></main></body></html>"""
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice.
     */
    private fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /** How long to wait for the user to finish authorizing in the browser. */
        private const val TIMEOUT_MILLIS = 10 * 60_000L

        // Derived from the fixed redirect URI, giving 8765, so it always agrees with the bound
        // port.
        fun port(): Int = Uri.parse("http://localhost:8765/oauth/callback").port
    }
}

/**
 * Open a URL in the default browser. On Linux tries `xdg-open` first; otherwise (or if that
 * fails to start) uses Desktop.browse when supported, and falls back to the platform's
 * open command.
 */
internal fun browse(url: String) {
    val os = System.getProperty("os.name").lowercase()

    // Linux-first: try xdg-open directly
    if (os.startsWith("linux")) {
        // Only a failure to start the process falls through; an xdg-open that starts and then
        // fails still counts as success.
        runCatching { ProcessBuilder("xdg-open", url).redirectErrorStream(true).start() }
            .onSuccess { return }
    }

    // Desktop.browse when the platform supports it
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
        return
    }

    // Other OS fallbacks
    val command = when {
        // The URL is passed as its own argument, so no shell parses it.
        os.startsWith("windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
        os.startsWith("mac") -> listOf("open", url)
        else -> listOf("xdg-open", url)
    }
    ProcessBuilder(command).start()
}
