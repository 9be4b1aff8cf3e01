package com.bradania.desktop.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavSettingsStore
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.mendeley.webdav.ServerUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The WebDAV part of the settings window, as one object the controls share.
 */
class WebDavForm(
    private val context: Context,
    private val userId: String,
    private val scope: CoroutineScope,
) {
    /** Where verification stands. */
    sealed interface Status {
        /** Nobody has checked. Also the state after any field is edited. */
        data object Idle : Status

        /**
         * An edit made while this runs keeps the status here. The result that arrives still
         * replaces it.
         */
        data object Checking : Status

        /**
         * Connected. [warning] flags that the test file was not found after its upload.
         */
        data class Passed(val warning: Boolean) : Status

        /**
         * Could not connect. [result] carries what ServerCheck decided; [error] is the exception
         * thrown when the check failed outright.
         */
        data class Failed(
            val result: ServerCheck.Result? = null,
            val error: Exception? = null,
        ) : Status

        /**
         * The folder is not there. Nothing is created until the user answers.
         */
        data class AskCreate(val folder: String) : Status

        /** Verification was asked of settings that are not fully set up. */
        data object Incomplete : Status
    }

    /** What was last read from the store. */
    private var stored by mutableStateOf(WebDavAccounts.state(context, userId))

    var mode: FileSyncMode by mutableStateOf(stored.settings.mode)
        private set

    var scheme: ServerUrl.Scheme by mutableStateOf(stored.settings.scheme)
        private set

    var url: String by mutableStateOf(stored.settings.url)
        private set

    var username: String by mutableStateOf(stored.settings.username)
        private set

    /**
     * Typed here only; the stored password is never shown back in the field.
     */
    var password: String by mutableStateOf("")
        private set

    var status: Status by mutableStateOf(Status.Idle)
        internal set

    /**
     * Whether anything has been typed that the store does not hold.
     */
    private var edited = false

    val settings: WebDavSettingsStore.Settings get() = stored.settings

    /** Whether a password is saved. */
    val hasStoredPassword: Boolean get() = stored.hasPassword

    /**
     * Parsed again on every read, so it always follows the current scheme and url fields.
     */
    private val parsed: ServerUrl.Parse get() = ServerUrl.parse(scheme, url)

    /** What is wrong with the address, judged without contacting the server. */
    val addressProblem: ServerUrl.Parse?
        get() = parsed.takeIf { it == ServerUrl.Parse.Invalid || it == ServerUrl.Parse.CleartextRefused }

    /**
     * Whether the entered address is a valid one that sends data unencrypted.
     */
    val cleartext: Boolean get() = (parsed as? ServerUrl.Parse.Ok)?.server?.isCleartext == true

    /**
     * WebDAV is chosen with a server but there is no password, neither stored nor typed.
     */
    val passwordMissing: Boolean
        get() = mode == FileSyncMode.WEBDAV && settings.hasServer && !hasStoredPassword && password.isEmpty()

    /**
     * Disabled while a check runs or while the address is not acceptable.
     */
    val canVerify: Boolean get() = status !is Status.Checking && addressProblem == null

    /** Switches the sync mode and stores it right away. */
    fun chooseMode(next: FileSyncMode) {
        // Picking the current mode again writes nothing.
        if (next == mode) return
        mode = next
        WebDavAccounts.setMode(context, userId, next)
        // Re-read so settings and hasStoredPassword match what setMode stored. This does not touch
        // the edited flag or the fields.
        stored = WebDavAccounts.state(context, userId)
    }

    fun editScheme(value: ServerUrl.Scheme) = edit { scheme = value }
    fun editUrl(value: String) = edit { url = value }
    fun editUsername(value: String) = edit { username = value }
    fun editPassword(value: String) = edit { password = value }

    private inline fun edit(change: () -> Unit) {
        change()
        // Any call marks the form edited, even when the value is unchanged.
        edited = true
        // A result shown for the old values no longer applies.
        if (status !is Status.Checking) status = Status.Idle
    }

    /**
     * Store what is in the fields. False means nothing was stored, because the address is not one
     * the store will hold. An untouched form writes nothing.
     */
    fun save(): Boolean {
        // Nothing typed means the stored account is already current, so this counts as success and
        // verify goes on with it.
        if (!edited) return true
        val result = WebDavAccounts.save(
            context, userId, mode, scheme, url, username, password.ifEmpty { null },
        )
        if (result == ServerUrl.Parse.Invalid || result == ServerUrl.Parse.CleartextRefused) return false
        edited = false
        // The typed password is cleared once stored, so the field never keeps a saved secret.
        // hasStoredPassword takes over after reload.
        password = ""
        reload()
        return true
    }

    /** Saves, then checks the stored account against the server. */
    fun verify() {
        // Checks against stored settings, so the fields are saved first; an address the store
        // rejects stops here. The Checking test keeps a second check from launching.
        if (status is Status.Checking || !save()) return
        if (!stored.isSetUp) {
            status = Status.Incomplete
            return
        }
        check { WebDavAccounts.verify(context, userId) }
    }

    /** Creates the missing folder once the user has agreed to it. */
    fun createDirectory() {
        // Only acts as an answer to the folder question. check then moves the status to Checking,
        // so a repeated call does nothing.
        if (status !is Status.AskCreate) return
        check { WebDavAccounts.createDirectory(context, userId) }
    }

    fun dismissQuestion() {
        if (status is Status.AskCreate) status = Status.Idle
    }

    /**
     * Switches to WebDAV if the last check passed; returns whether it did.
     */
    fun useIfVerified(): Boolean {
        // Both must hold: a passing result on screen and the stored verified flag. An edit since
        // the check resets the status to Idle, so stale results don't count.
        if (status !is Status.Passed || !settings.verified) return false
        chooseMode(FileSyncMode.WEBDAV)
        return true
    }

    /** The check in flight, if any; [stop] cancels it. */
    private var checking: Job? = null

    /** Stops a check still running, so it does not outlive the form. */
    fun stop() {
        checking?.cancel()
        checking = null
    }

    private fun check(run: suspend () -> ServerCheck.Result) {
        status = Status.Checking
        checking = scope.launch { runCheck(run) }
    }

    internal fun reload() {
        stored = WebDavAccounts.state(context, userId)
        // Only an unedited form takes the stored values back into the fields.
        if (!edited) {
            // An edited form keeps what the user typed over the stored values.
            scheme = settings.scheme
            url = settings.url
            username = settings.username
        }
    }
}
