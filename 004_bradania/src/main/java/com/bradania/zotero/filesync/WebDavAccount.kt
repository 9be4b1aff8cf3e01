package com.bradania.zotero.filesync

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import java.io.File

/**
 * A WebDAV account that moves attachment files.
 *
 * Every transfer goes through [authChecked]: a 401 during a transfer clears the stored
 * verified flag, so the server is checked again before the next transfer.
 */
class WebDavAccount internal constructor(
    val userId: String,
    val settings: WebDavSettingsStore.Settings,
    val client: WebDavClient,
    private val store: WebDavSettingsStore,
    private val workDir: File,
) {

    val server: ServerUrl get() = client.server
    val mode: FileSyncMode get() = settings.mode

    /** A files session that waits at most [maxTotalWaitMs] in total. */
    fun files(maxTotalWaitMs: Long = 60_000): ZoteroWebDavFiles =
        ZoteroWebDavFiles(client, workDir, sleeper = WebDavAccounts.sleeper, maxTotalWaitMs = maxTotalWaitMs)

    /**
     * Checks the server unless the store already marks it verified, records the result, and
     * throws [WebDavNotVerified] if the check did not verify.
     */
    suspend fun ensureVerified() {
        // Reads the store's current settings, not the settings captured at construction, so a flag
        // dropped by authChecked is seen here.
        if (store.settings.verified) return
        val result = ServerCheck(client).run()
        // The result is recorded before the throw below, so a failed check is stored too.
        WebDavAccounts.record(store, result)
        DiagnosticLog.record(
            "webdav",
            "verify before a transfer · ${result.outcome.wire} · ${server.kind.wire}",
        )
        // A failed check stops the caller with WebDavNotVerified, which carries the result.
        if (!result.outcome.verified) throw WebDavNotVerified(result)
    }

    suspend fun download(
        itemKey: String,
        filename: String,
        expectedMd5: String?,
        destination: File,
        maxTotalWaitMs: Long = 60_000,
    ): ZoteroWebDavFiles.Download = authChecked {
        files(maxTotalWaitMs).download(itemKey, filename, expectedMd5, destination)
    }

    /**
     * A first upload. It replaces nothing, so a `.prop` conflict here is treated as an error.
     */
    suspend fun upload(
        itemKey: String,
        file: File,
        filename: String,
        mtimeMs: Long,
        resumeFrom: ZoteroWebDavFiles.Stage = ZoteroWebDavFiles.Stage.ZIP,
        onStage: ((String) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
        maxTotalWaitMs: Long = 60_000,
    ): ZoteroWebDavFiles.Upload.Stored = authChecked {
        // With replacing set to null no version is expected on the server, so a Conflict means a
        // .prop already exists; it fails with IllegalStateException instead of being returned.
        when (val result = files(maxTotalWaitMs).upload(
            itemKey, file, filename, mtimeMs,
            replacing = null, resumeFrom = resumeFrom, onStage = onStage, onProgress = onProgress,
        )) {
            is ZoteroWebDavFiles.Upload.Stored -> result
            is ZoteroWebDavFiles.Upload.Conflict ->
                error("a new attachment met a .prop")
        }
    }

    /** A replacement, which always knows which version it is changing. */
    suspend fun replace(
        itemKey: String,
        file: File,
        filename: String,
        mtimeMs: Long,
        lastSyncedMd5: String?,
        onStage: ((String) -> Unit)? = null,
        maxTotalWaitMs: Long = 60_000,
    ): ZoteroWebDavFiles.Upload = authChecked {
        // Unlike upload, a Conflict is returned to the caller, and the upload always starts from
        // the default stage with no progress callback.
        files(maxTotalWaitMs).upload(
            itemKey, file, filename, mtimeMs,
            replacing = ZoteroWebDavFiles.Replacing(lastSyncedMd5),
            onStage = onStage,
        )
    }

    suspend fun remove(itemKey: String) = authChecked {
        // Uses the default 60 second total wait.
        files().remove(itemKey)
    }

    /**
     * Inline so the suspend calls inside each block run in the caller's coroutine; only
     * WebDavError.Auth is caught, so other failures pass through without touching the verified
     * flag.
     */
    private inline fun <T> authChecked(block: () -> T): T = try {
        block()
    } catch (e: WebDavError.Auth) {
        // The password was refused: drop the verified flag so the next transfer verifies again.
        store.dropVerified()
        DiagnosticLog.record(
            "webdav",
            "password refused · verify again before the next transfer · ${server.kind.wire}",
        )
        // Rethrown unchanged, so the caller still sees the refusal after the flag is dropped.
        throw e
    }

    /**
     * Shows only the server kind and mode, never the user or credentials.
     */
    override fun toString(): String = "WebDavAccount(${server.kind.wire}, ${mode.wire})"
}
