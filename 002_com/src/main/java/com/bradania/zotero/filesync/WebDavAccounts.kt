package com.bradania.zotero.filesync

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.mendeley.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.mendeley.webdav.WebDavCredentials
import com.bradania.zotero.zotero.AccountStore

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.delay

/**
 * Turns one signed-in account's saved WebDAV configuration into a working [WebDavAccount].
 *
 * Downloads and uploads ask this object whether and how to use WebDAV.
 */
object WebDavAccounts {

    /** Bumps whenever the WebDAV setup changes, so screens that read [setupRevision] also rebuild. */
    var setupRevision by singletonIntStateOf(0)
        private set

    /** One client per account, kept for as long as its server, username and password do not change. */
    private val clients = ConcurrentHashMap<String, Cached>()

    private const val WORK_DIR = "webdav"

    /** The WebDAV setup for [userId], or null when it is incomplete. */
    fun forAccount(context: Context, userId: String): WebDavAccount? {
        val store = WebDavSettingsStore(context, userId)
        val settings = store.settings
        val server = settings.server ?: return null
        if (settings.username.isEmpty()) return null

        // The password is kept in AccountStore, not in the settings store.
        val password = AccountStore.webDavPassword(userId) ?: return null

        // A cached client is reused only while scheme, url, username and password all still match;
        // any difference builds a new client and replaces the entry, so a changed password takes
        // effect without calling forget.
        val client = (clients[userId]?.takeIf { it.matches(server, settings.username, password) })
            ?: Cached(
                server.scheme,
                server.url,
                settings.username,
                password,
                WebDavClient(
                    server,
                    WebDavCredentials(settings.username, password),
                    "Bradania-Android/0.1",
                )
            ).also { clients[userId] = it }

        return WebDavAccount(
            userId,
            settings,
            client.client,
            store,
            File(context.cacheDir, WORK_DIR),
        )
    }

    /**
     * The WebDAV setup a download runs under.
     *
     * Null for group libraries, and for a server that is neither verified nor chosen as the file
     * transfer.
     */
    fun forDownload(
        context: Context,
        userId: String,
        groupId: String?,
    ): WebDavAccount? {
        // Group libraries never consult WebDAV.
        if (!groupId.isNullOrEmpty()) return null
        val account = forAccount(context, userId) ?: return null
        // A verified server is used for downloads even when another transfer is chosen, so files
        // already on it stay readable.
        return account.takeIf { it.settings.verified || it.mode == FileSyncMode.WEBDAV }
    }

    /**
     * The WebDAV setup an upload runs under.
     *
     * Uploads happen only once WebDAV is the chosen file transfer; a verified server alone is not
     * enough. When WebDAV is chosen but the configuration is missing, this throws
     * [WebDavNotConfigured].
     */
    fun forUpload(
        context: Context,
        userId: String,
        groupId: String?,
    ): WebDavAccount? {
        // Group libraries never consult WebDAV, whatever the mode.
        if (!groupId.isNullOrEmpty()) return null
        if (WebDavSettingsStore(context, userId).settings.mode != FileSyncMode.WEBDAV) return null
        // Reaching here means WebDAV is the chosen transfer, so a missing server, username or
        // password is an error rather than a reason to fall back.
        return forAccount(context, userId) ?: throw WebDavNotConfigured()
    }

    /**
     * The pause to keep between one server request and the next, in milliseconds.
     *
     * Jianguoyun servers get [JIANGUOYUN_SPACING_MS]; every other kind of server, or no usable
     * download setup, gets none.
     */
    fun spacingMs(
        context: Context,
        userId: String,
    ): Long {
        // Passing null as the group makes this the personal library's download setup; a server
        // that is neither verified nor chosen gets no spacing.
        val account = forDownload(context, userId, null)
        return if (account?.server?.kind == ServerKind.JIANGUOYUN) JIANGUOYUN_SPACING_MS else 0L
    }

    /** Drops the cached client so a changed configuration is picked up on the next use. */
    fun forget(userId: String) {
        clients.remove(userId)
    }

    /**
     * Removes from the server whatever [attachmentKey] uploaded.
     * Best-effort: returns false when the server could not be cleaned up.
     */
    suspend fun removeUploaded(
        context: Context,
        userId: String,
        attachmentKey: String,
    ): Boolean {
        val account = forAccount(context, userId) ?: return false
        return try {
            account.remove(attachmentKey)
            DiagnosticLog.record("webdav", "removed an add's own files · ${account.server.kind.wire}")
            true
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled caller stops instead of being reported as a
            // failed cleanup; the general catch below would otherwise swallow it.
            throw cancelled
        } catch (failure: Exception) {
            DiagnosticLog.record("webdav", "could not remove an add's own files (${failure.javaClass.simpleName})")
            false
        }
    }

    /** The setup a screen needs to present, with the password reduced to its presence. */
    class State(
        val settings: WebDavSettingsStore.Settings,
        val hasPassword: Boolean,
    ) {
        /**
         * A server with no stored password does not count as set up, matching forAccount, which
         * returns null in that case.
         */
        val isSetUp: Boolean get() = settings.hasServer && hasPassword

        // A password must not reach a log line even when one is carelessly printed.
        override fun toString(): String =
            "State($settings, password=${if (hasPassword) "stored" else "none"})"
    }

    fun state(
        context: Context,
        userId: String,
    ): State =
        State(
            settings = WebDavSettingsStore(context, userId).settings,
            hasPassword = AccountStore.webDavPassword(userId) != null,
        )

    /**
     * Saves a server, its username and its password in one step.
     *
     * A null `password` keeps the stored one.
     *
     * @return how the address was parsed.
     */
    fun save(
        context: Context,
        userId: String,
        mode: FileSyncMode,
        scheme: ServerUrl.Scheme,
        url: String,
        username: String,
        password: String?,
    ): ServerUrl.Parse {
        val store = WebDavSettingsStore(context, userId)
        val previous = store.settings

        val parsed = ServerUrl.parse(scheme, url)
        // An unusable address returns before anything is written, so the stored settings and
        // password stay untouched.
        if (parsed == ServerUrl.Parse.Invalid || parsed == ServerUrl.Parse.CleartextRefused) return parsed

        if (parsed == ServerUrl.Parse.Empty) {
            // An empty address removes the server and its verification.
            store.settings = previous.copy(mode = mode, url = "", verified = false, verifiedAt = null, serverKind = null)
            forget(userId)
            setupMayHaveChanged()
            return parsed
        }

        val server = (parsed as ServerUrl.Parse.Ok).server
        // Surrounding spaces are dropped so a username typed with them still compares equal to the
        // stored one.
        val name = username.trim()

        // A given password is always stored; it counts as a change only when it differs from the
        // stored one.
        val passwordChanged = password != null && password != AccountStore.webDavPassword(userId)
        if (password != null) AccountStore.setWebDavPassword(userId, password)

        // Changing the server or who signs in resets the verification.
        val invalidates =
            server.scheme != previous.scheme ||
                server.url != previous.url ||
                name != previous.username ||
                passwordChanged
        store.settings =
            previous.copy(
                mode = mode,
                scheme = server.scheme,
                url = server.url,
                username = name,
                verified = previous.verified && !invalidates,
                verifiedAt = if (invalidates) null else previous.verifiedAt,
                serverKind = server.kind,
            )
        // Only an invalidating save drops the cached client; a mode-only save keeps it.
        if (invalidates) {
            forget(userId)
            Analytics.webDavConfigured(server.kind, server.scheme)
        }
        setupMayHaveChanged()
        return parsed
    }

    /** Switches file transfer without touching the server itself. */
    fun setMode(
        context: Context,
        userId: String,
        mode: FileSyncMode,
    ) {
        val store = WebDavSettingsStore(context, userId)
        // This does not bump setupRevision; screens relying on it do not rebuild for a mode change
        // alone.
        store.settings = store.settings.copy(mode = mode)
    }

    /**
     * Checks the saved server, and records whether it answered as WebDAV.
     *
     * The result is stored rather than discarded: it is what a download later asks for.
     */
    suspend fun verify(
        context: Context,
        userId: String,
    ): ServerCheck.Result {
        val account = forAccount(context, userId) ?: throw WebDavNotConfigured()
        // The check runs through the cached client, so it uses exactly the credentials a transfer
        // would use.
        val result = ServerCheck(account.client).run()
        record(WebDavSettingsStore(context, userId), result)
        Analytics.webDavVerified(result.outcome, account.server.kind)
        // Only a passing check marks the checklist step; a failed one leaves it as it was.
        if (result.outcome.verified) FirstStepsChecklist.notePdfsDone()
        return result
    }

    /**
     * Creates the WebDAV folder the sync writes into, and records whether the server answered.
     *
     * Does not switch the file transfer to WebDAV.
     */
    suspend fun createDirectory(
        context: Context,
        userId: String,
    ): ServerCheck.Result {
        val account = forAccount(context, userId) ?: throw WebDavNotConfigured()
        val result = ServerCheck(account.client).createDirectory()
        record(WebDavSettingsStore(context, userId), result)
        // The extra true tells analytics the result came from creating the folder rather than a
        // plain check.
        Analytics.webDavVerified(result.outcome, account.server.kind, true)
        if (result.outcome.verified) FirstStepsChecklist.notePdfsDone()
        return result
    }

    /** Removes the configuration, the password and the cached client. */
    fun clear(
        context: Context,
        userId: String,
    ) {
        WebDavSettingsStore(context, userId).clear()
        // Setting the password to null removes it, so forAccount returns null until a new one is
        // saved.
        AccountStore.setWebDavPassword(userId, null)
        forget(userId)
        setupMayHaveChanged()
    }

    internal fun record(
        store: WebDavSettingsStore,
        result: ServerCheck.Result,
        now: Long = System.currentTimeMillis(),
    ) {
        // A failed check clears verified but keeps the last verifiedAt, so the time of the most
        // recent success is still known.
        val passed = result.outcome.verified
        val current = store.settings
        store.settings =
            current.copy(
                verified = passed,
                verifiedAt = if (passed) now else current.verifiedAt,
            )
    }

    private fun setupMayHaveChanged() {
        // Each bump gives readers of setupRevision a new value, so screens rebuild even when the
        // settings object compares equal.
        setupRevision += 1
    }

    private class Cached(
        val scheme: ServerUrl.Scheme,
        val url: String,
        val username: String,
        val password: String,
        val client: WebDavClient,
    ) {
        fun matches(
            server: ServerUrl,
            username: String,
            password: String,
        ) = scheme == server.scheme && url == server.url && this.username == username && this.password == password
    }

    /** The pause kept between server requests to a Jianguoyun server, in milliseconds. */
    const val JIANGUOYUN_SPACING_MS: Long = 3_000

    /** How a pause is taken; a test can swap it for one that returns at once. */
    @Volatile
    internal var sleeper: suspend (Long) -> Unit = { delay(it) }

}
