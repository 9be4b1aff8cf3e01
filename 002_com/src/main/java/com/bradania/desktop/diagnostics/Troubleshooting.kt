/*
 * Backs the desktop troubleshooting screen with Compose-observable state that the UI reads and
 * only this module writes. Each action checks its busy flag, sets it on the calling thread,
 * launches its work on the shared scope and clears the flag in a finally block. Actions that
 * change disk contents end with refresh(), so the shown footprint follows them. measure() reads
 * the profile once and combines the structure cache size, the cross-paper index counts, set-aside
 * files found two levels deep and remote-deleted ink holds. export() writes one manual bundle to a
 * chosen file, while newSend() builds a send model whose bundles go into the cache's send
 * directory.
 */
package com.bradania.desktop.diagnostics

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.diagnostics.DiagnosticSendModel
import com.bradania.zotero.diagnostics.DiagnosticUpload
import com.bradania.zotero.ink.InkSyncStateStore
import com.bradania.zotero.zotero.AccountStore
import java.awt.Desktop
import java.io.File
import java.util.Locale
import kotlin.io.walkTopDown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Desktop troubleshooting: measures the local footprint, exports diagnostic bundles,
 * clears the structure cache, rebuilds the cross-paper index, recreates handwriting saving
 * and runs the environmental self-check.
 *
 * The profile id is re-read at every action. Slow work runs on [scope] off the Main thread,
 * and every busy flag is reset in a `finally` block.
 */
class Troubleshooting(
    internal val context: Context,
    private val scope: CoroutineScope,
    /** The active signed-in profile id, re-read at every click. */
    internal val profileId: () -> String = { AccountStore.activeIdOrAnonymous },
    /** The read-only environmental self-check rows. */
    internal val selfCheck: () -> List<Pair<String, String>> = SelfCheck::run,
) {

    /** Measured footprint, or null until measured. */
    var stats by mutableStateOf<Stats?>(null)
        // The setter is internal, so only this module publishes new values; the UI reads the
        // property as Compose state and recomposes when it changes.
        internal set

    /** True while a diagnostic bundle writes. */
    var exporting by mutableStateOf(false)
        internal set

    /** Null while idle; [ExportOutcome.Saved] carries the manual file. */
    var exportOutcome by mutableStateOf<ExportOutcome?>(null)
        internal set

    /** True while the structure cache clears (guards re-entry). */
    var clearingCache by mutableStateOf(false)
        internal set

    /** Null while idle; `done to total` while the cross-paper index rebuilds (live progress). */
    var rebuilding by mutableStateOf<Pair<Int, Int>?>(null)
        // Each rebuild callback replaces the pair, so a callback of (3, 10) stores 3 to 10 for the
        // UI to show.
        internal set

    /** True while the environmental self-check runs. */
    var checking by mutableStateOf(false)
        internal set

    /** Null until run; the environmental self-check rows then. */
    var checkResults by mutableStateOf<List<Pair<String, String>>?>(null)
        // Each pair is one self-check row; the value is also null while a check runs, because
        // runCheck() clears it before launching.
        internal set

    /** Pull a fresh footprint measurement off the Main thread. */
    suspend fun refresh() {
        // stats is assigned only after measure() returns, so a throw from measuring leaves the
        // previous footprint in place.
        stats = withContext(Dispatchers.IO) { measure() }
    }

    /** Measures the footprint — cache bytes, index counts, set-aside files and ink holds. */
    private suspend fun measure(): Stats {
        // Read once per measurement so every count belongs to the same profile.
        val user = profileId()
        // Set-aside damaged files within the profile's files dir.
        val set = AccountStore.filesDir(context, user).walkTopDown()
            .maxDepth(2)
            .filter { it.isFile && isSetAside(it) }
            .toList()
        // Set-aside totals come from the list above, so two set-aside files of 1_000 and 2_500
        // bytes give setAsideFiles 2 and setAsideBytes 3_500.
        return Stats(
            // bytes() counts only the regenerable structure cache (see structureCacheDir).
            structureCacheBytes = bytes(structureCacheDir(context)),
            // A failure reading the index stats falls back to empty counts.
            index = try {
                CrossPaperIndex(context, user).stats()
            } catch (t: Throwable) {
                // Only the exception's class name is logged, not its message.
                Log.w(TAG, "index stats: ${t::class.simpleName}")
                CrossPaperIndex.Stats(0, 0, 0L)
            },
            setAsideFiles = set.size,
            setAsideBytes = set.sumOf { it.length() },
            // Documents whose remote copy was deleted; their local ink is held, not discarded.
            inkHolds = InkSyncStateStore(context, user)
                .remoteDeletedDocumentIds().size,
        )
    }

    /** Writes a Manual diagnostic bundle to the desktop-chosen [target]. */
    fun export(target: File) {
        // A second click while a bundle writes is ignored; the flag is set on the caller's thread
        // before launching, which closes the window for a double launch.
        if (exporting) return
        exporting = true
        // Clearing the old outcome hides a previous Saved or Failed result while the new bundle
        // writes.
        exportOutcome = null
        scope.launch {
            // The outcome is assigned only after the finally block has cleared exporting, so the
            // saved or failed result appears once the busy flag is already false.
            val outcome = try {
                // The profile id is read inside the coroutine, so the bundle belongs to whichever
                // profile is active when writing starts.
                val f = DiagnosticBundle.write(context, target, profileId())
                ExportOutcome.Saved(f)
            } catch (e: Exception) {
                // Any Exception from the write becomes Failed, and its class name goes only to the
                // log.
                Log.w(TAG, "bundle: ${e::class.simpleName}")
                ExportOutcome.Failed
            } finally {
                exporting = false
            }
            exportOutcome = outcome
        }
    }

    // Puts the outcome back to null, which the UI treats as idle with no result to show.
    fun dismissExportOutcome() { exportOutcome = null }

    /**
     * A fresh [DiagnosticSendModel] for one send attempt; each attempt writes its bundle
     * into the cache's send directory.
     */
    internal fun newSend(): DiagnosticSendModel = DiagnosticSendModel(
        scope,
        { diagnosticSender() },
        {
            // Each attempt gets a freshly suggested file name inside the send directory, and the
            // profile id is read when that bundle is written.
            val work = File(File(context.cacheDir, SEND_DIR).apply { mkdirs() }, DiagnosticBundle.suggestedName())
            DiagnosticBundle.write(context, work, profileId())
        },
    )

    /** Clears the regenerable structure cache (idempotent). */
    fun clearStructureCache() {
        // A click while a clear is in progress returns at once, so only one clear runs at a time.
        if (clearingCache) return
        clearingCache = true
        scope.launch {
            // The finally block clears the guard even when clearing or the refresh throws.
            try {
                // The clear runs on the IO dispatcher, and the refresh after it re-measures so
                // structureCacheBytes reflects the cleared cache.
                withContext(Dispatchers.IO) { ClearStructureCache(this@Troubleshooting) }
                refresh()
            } finally {
                clearingCache = false
            }
        }
    }

    /** Rebuilds the cross-paper index, publishing live progress in [rebuilding]. */
    fun rebuildIndex() {
        // A non-null pair is the busy guard; it starts at 0 to 0 so progress shows before the
        // first callback arrives.
        if (rebuilding != null) return
        rebuilding = 0 to 0
        scope.launch {
            try {
                // Only the live progress is mirrored here; a failed rebuild is logged
                // and the footprint is still refreshed.
                try {
                    // The profile id is read when the rebuild starts, so a profile switch
                    // mid-rebuild does not redirect it.
                    CrossPaperIndex(context, profileId()).rebuild { done, total ->
                        rebuilding = done to total
                    }
                } catch (e: Exception) {
                    // The failure is logged and swallowed, so control reaches the outer finally
                    // exactly as after a successful rebuild.
                    Log.w(TAG, "index rebuild: ${e::class.simpleName}")
                }
            } finally {
                // Runs whether the rebuild succeeded, failed or was cancelled, so the guard never
                // stays stuck and the counts shown match the index as it stands.
                rebuilding = null
                // The guard is already null before refresh() runs, so a throw from refreshing
                // cannot leave the rebuild stuck as busy.
                refresh()
            }
        }
    }

    /** "Recreate handwriting saving" off the Main thread, then refreshes the footprint. */
    fun recreateHandwriting() {
        // No busy guard here; repeated clicks each launch their own pass.
        scope.launch {
            // The ink state is cleared on IO for the profile current at that moment; the refresh
            // then re-counts inkHolds from the ink sync store.
            withContext(Dispatchers.IO) { RecreateHandwriting(this@Troubleshooting) }
            refresh()
        }
    }

    /** Opens [dir] in the OS file manager. */
    fun openFolder(dir: File) {
        // OpenFolder runs on the IO dispatcher, so a slow file manager call does not block the
        // caller.
        scope.launch(Dispatchers.IO) { OpenFolder(dir) }
    }

    fun openSetAsideFolder() {
        scope.launch(Dispatchers.IO) {
            // The folder of the first set-aside file, or the profile's files dir when there is none.
            val dir = AccountStore.filesDir(context, profileId())
            // Depth 2 searches the files dir and one level of subfolders, matching measure() so
            // the folder opened agrees with the count shown.
            val offending = dir.walkTopDown().maxDepth(2)
                .firstOrNull { it.isFile && isSetAside(it) }
            // Falls back to the profile's files dir when no set-aside file exists.
            openFolder(offending?.parentFile ?: dir)
        }
    }

    /** Runs the read-only environmental self-check off the Main thread. */
    fun runCheck() {
        // A click during a running check is ignored.
        if (checking) return
        checking = true
        // Old rows are cleared first so stale results never show beside a running check.
        checkResults = null
        scope.launch {
            try {
                // The rows are assigned only when selfCheck() returns; if it throws, checkResults
                // stays null and only checking is reset.
                checkResults = withContext(Dispatchers.IO) { selfCheck() }
            } finally { checking = false }
        }
    }

    /** The last export outcome: the manual file written, or a failure. */
    sealed interface ExportOutcome {
        /**
         * Carries the file that DiagnosticBundle.write returned, so the UI can point to it.
         */
        data class Saved(val file: File) : ExportOutcome
        /**
         * Carries no detail; the cause reaches only the log.
         */
        data object Failed : ExportOutcome
    }

    /** The local footprint this surface measures + manages. */
    data class Stats(
        val structureCacheBytes: Long,
        val index: CrossPaperIndex.Stats,
        val setAsideFiles: Int,
        val setAsideBytes: Long,
        /** Documents whose remote copy was deleted while local ink is held. */
        val inkHolds: Int,
    )

    companion object {
        /**
         * Log tag shared by every warning this class writes.
         */
        private const val TAG = "BradaniaTroubleshoot"

        /** Cache subdirectory for bundles written for sending. */
        private const val SEND_DIR = "diagnostics-send"

        /** The shared desktop Troubleshooting instance. */
        val shared: Troubleshooting by lazy {
            // SupervisorJob keeps one failed action from cancelling the scope and all later
            // actions.
            Troubleshooting(DesktopPlatform.context, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        }

        /**
         * Evaluated once, on first access, and then kept for the life of the process.
         */
        val canOpenFolders: Boolean by lazy {
            // The AWT Desktop API can throw, for example on a headless system, so any error counts
            // as unsupported and the lazy value becomes false.
            runCatching {
                // The && short-circuits, so getDesktop() is called only after the desktop API
                // reports support.
                Desktop.isDesktopSupported() &&
                    Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
            }.getOrDefault(false)
        }

        /**
         * The sender stamped into every desktop bundle: the desktop OS folder code,
         * `os.name` + `os.version` (one string, capped at 64 chars), and the locale code.
         */
        fun diagnosticSender(): DiagnosticUpload.Sender = DiagnosticUpload.Sender(
            DesktopPlatform.osFolder,
            "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
                .take(64),
            DiagnosticUpload.localeCode(Strings.locale),
        )

        /** The regenerable structure cache under `<cacheDir>/reading/`. */
        fun structureCacheDir(context: Context): File = File(context.cacheDir, "reading")

        /** True for files set aside as corrupt (name contains `.corrupt-`). */
        fun isSetAside(file: File): Boolean = file.name.contains(".corrupt-")

        /** Total bytes under [dir] (0 when nonexistent). */
        private fun bytes(dir: File): Long =
            dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

        /** Formats [bytes] as GB or MB with one decimal, or as whole KB rounded up. */
        fun formatBytes(bytes: Long, locale: Locale = Locale.getDefault()): String =
            when {
                // Binary units, so 1_073_741_824 bytes prints "1.0 GB"; 1_610_612_736 bytes prints
                // "1.5 GB".
                bytes >= 1_073_741_824L ->
                    String.format(locale, "%.1f GB", bytes / 1_073_741_824.0)
                // 1_048_576 bytes is 1 MB, so 5_242_880 bytes prints "5.0 MB" with the locale's
                // decimal separator.
                bytes >= 1_048_576L ->
                    String.format(locale, "%.1f MB", bytes / 1_048_576.0)
                else ->
                    String.format(locale, "%d KB", (bytes + 1023) / 1024)
            }
    }

}
