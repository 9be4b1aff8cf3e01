package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavCheck
import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.mendeley.webdav.WebDavCredentials
import com.bradania.mendeley.webdav.WebDavProblem
import com.bradania.mendeley.webdav.WebDavSettings
import java.util.concurrent.CancellationException

/**
 * WebDAV setup as state: the form fields, whether a server is saved, and the
 * outcome of the last connection check.
 */
class WebDavForm(
    val settings: WebDavSettings,
    private val check: suspend (ServerUrl, WebDavCredentials) -> WebDavProblem.Failure? =
        { server, credentials -> WebDavCheck.run(WebDavClient(server, credentials)) },
) {
    private val saved: ServerUrl? = settings.server

    var scheme by mutableStateOf(saved?.scheme ?: ServerUrl.Scheme.HTTPS); private set
    var url by mutableStateOf(saved?.url.orEmpty()); private set
    var username by mutableStateOf(settings.username); private set
    var password by mutableStateOf(""); private set
    var status by mutableStateOf<Status>(
        // A verification from an earlier session counts as passed, but not as just tested.
        if (settings.verifiedAt != null) Status.Passed(justTested = false) else Status.None,
    )
        private set

    // Whether a server is saved.
    var configured by mutableStateOf(saved != null); private set

    val checking get() = status == Status.Checking

    /** An empty password field keeps the stored password. */
    val keepsStoredPassword get() = password.isEmpty() && settings.password.isNotEmpty()

    // A scheme typed into the url wins over the selected one.
    val cleartext get() = (ServerUrl.typedScheme(url) ?: scheme) == ServerUrl.Scheme.HTTP

    fun editScheme(value: ServerUrl.Scheme) = edited { scheme = value }

    fun editUrl(value: String) = edited { url = value }

    fun editUsername(value: String) = edited { username = value }

    fun editPassword(value: String) = edited { password = value }

    /**
     * Saves the typed server and checks it; does nothing while a check is
     * already running.
     */
    suspend fun test() {
        // Guards against overlapping checks, for example a second press while the first check is
        // still in flight.
        if (checking) return
        val parsed = ServerUrl.parse(scheme, url)
        val server = (parsed as? ServerUrl.Parse.Ok)?.server
            ?: run { status = Status.Refused(parsed); return }

        // Saving comes before the check, so the server stays stored even if the check fails or is
        // cancelled.
        val credentials = save(server)
        status = Status.Checking
        val failure = try {
            check(server, credentials)
        } catch (probe: CancellationException) {
            // Rethrowing keeps status at Checking; a later test() returns early while checking
            // stays true.
            throw probe // cancellation propagates instead of becoming a failure
        } catch (t: Exception) {
            // Any other exception from the check is turned into a failure rather than escaping to
            // the caller.
            WebDavProblem.ofListing(t)
        }

        // A null failure is reported as OK, so analytics gets exactly one event per completed
        // check.
        val verifyOutcome = failure?.problem?.verifyOutcome ?: Analytics.WebDavVerify.OK
        Analytics.webDavVerified(verifyOutcome, server.kind.wire)
        if (failure == null) settings.markVerified()
        status = if (failure == null) Status.Passed(justTested = true) else Status.Failed(failure, server)
    }

    fun remove() {
        settings.remove()
        scheme = ServerUrl.Scheme.HTTPS
        url = ""
        username = ""
        password = ""
        configured = false
        status = Status.None
    }

    /** Stores the server and returns the credentials to check it with. */
    private fun save(server: ServerUrl): WebDavCredentials {
        // An empty field falls back to the stored password, matching keepsStoredPassword.
        val keep = password.ifEmpty { settings.password }
        // Analytics fires only when save reports true.
        if (settings.save(server, username, keep)) {
            Analytics.webDavConfigured(server.kind.wire, server.scheme.wire)
        }
        configured = true
        // Show the server as it was parsed.
        scheme = server.scheme
        url = server.url
        return WebDavCredentials(username, keep)
    }

    // Any edit invalidates the outcome of an earlier check.
    private inline fun edited(change: () -> Unit) {
        change()
        // Resetting after the change means even an edit to the same value clears a shown Passed or
        // Failed.
        status = Status.None
    }

    sealed interface Status {
        data object None : Status
        data object Checking : Status
        class Passed(val justTested: Boolean) : Status
        class Refused(val parse: ServerUrl.Parse) : Status
        class Failed(val failure: WebDavProblem.Failure, val server: ServerUrl) : Status
    }
}
