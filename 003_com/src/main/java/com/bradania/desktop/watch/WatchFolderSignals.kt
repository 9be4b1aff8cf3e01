package com.bradania.desktop.watch

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps a watch folder current by combining native folder events with a
 * periodic look at the folder.
 *
 * When events are enabled, a native watch service is registered for created
 * and modified entries; whenever registration fails or the service stops, it
 * is retried after [reregisterMillis]. Independently, [onChange] is called on
 * a steady poll: at [slowPollMillis] while events are alive on a folder
 * classified [Reliability.LOCAL], otherwise at [fastPollMillis].
 * [onChange] must be cheap: it is just "look at the folder again".
 */
class WatchFolderSignals(
    private val scope: CoroutineScope,
    private val folder: Path,
    private val reliability: Reliability = Reliability.of(folder),
    /**
     * Whether native events are registered at all. When false, only the
     * periodic poll runs and the watch is treated as periodic only.
     */
    private val useEvents: Boolean = true,
    // Poll interval while native events are not trusted.
    private val fastPollMillis: Long = FAST_POLL_MILLIS,
    // Poll interval while native events are alive on a local folder.
    private val slowPollMillis: Long = SLOW_POLL_MILLIS,
    // Delay before a failed event registration is attempted again.
    private val reregisterMillis: Long = fastPollMillis,
    private val onChange: () -> Unit,
) {
    /**
     * How far native events on a folder can be trusted:
     * * [LOCAL] -- a folder on a local disk.
     * * [REMOTE] -- a network share, a cloud provider's synced folder, a
     * FUSE mount, a drive of another type on Windows, or a folder that could
     * not be classified at all.
     */
    enum class Reliability {
        LOCAL,
        REMOTE;

        companion object {
            /**
             * Classifies [folder]; any failure while doing so counts as
             * [REMOTE].
             */
            fun of(folder: Path): Reliability = try {
                classify(folder)
            } catch (_: Throwable) {
                REMOTE
            }
        }
    }

    /** Whether a native event service is currently registered and being read. */
    var eventsAlive: Boolean by mutableStateOf(false)
        private set

    /** True when events are disabled, or the last registration failed or stopped. */
    private var eventsFailed: Boolean by mutableStateOf(!useEvents)

    /**
     * True while native events are alive on a local folder; the periodic poll
     * then runs at the slow interval.
     */
    val trustsEvents: Boolean
        get() = eventsAlive && reliability == Reliability.LOCAL

    /**
     * True while looking at the folder periodically is the only dependable
     * signal: the folder is remote or its events have failed.
     */
    val periodicOnly: Boolean
        get() = reliability == Reliability.REMOTE || eventsFailed

    private var jobs: List<Job> = emptyList()

    /** Launches the event watcher (if enabled) and the periodic poll; does nothing if already started. */
    fun start() {
        // The non-empty check makes a repeated start a no-op; close empties the list, so start can
        // run again afterwards.
        if (jobs.isNotEmpty()) return
        jobs = listOfNotNull(
            if (useEvents) scope.launch(Dispatchers.IO) { watchEvents() } else null,
            scope.launch(Dispatchers.IO) {
                while (isActive) {
                    // The interval is read again on every pass, so a change in event health takes
                    // effect after the current delay ends. For example, with the defaults a
                    // failure during a 300 s wait is noticed after at most 300 s, and polling then
                    // drops to 30 s.
                    delay(if (trustsEvents) slowPollMillis else fastPollMillis)
                    onChange()
                }
            },
        )
    }

    fun close() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        // This is set directly because the cancelled watcher may not run its own cleanup before
        // observers read the flag.
        eventsAlive = false
    }

    /**
     * Opens one native watch service after another for as long as the
     * coroutine is active. A service that cannot be opened or registered marks
     * the events as failed and is retried after [reregisterMillis]; a service
     * that stops while the coroutine is still active also marks them failed
     * and is replaced right away.
     */
    private suspend fun watchEvents() {
        // the coroutine's own context, so its cancellation ends the loop
        val context = currentCoroutineContext()
        while (context.isActive) {
            val watch = try {
                folder.fileSystem.newWatchService()
            } catch (_: Throwable) {
                null
            }
            // The register step is skipped when opening the service failed, so the register call
            // never receives null.
            val opened = watch != null && runCatching {
                folder.register(
                    watch,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                )
            }.isSuccess
            // A service that opened but could not register is closed here so that it does not leak
            // before the retry.
            if (watch == null || !opened) {
                runCatching { watch?.close() }
                // no events for now; the periodic look carries the watch until
                // a later registration succeeds
                eventsFailed = true
                delay(reregisterMillis)
                continue
            }
            // Both flags change together on success, so periodicOnly and trustsEvents switch at
            // the same moment.
            eventsFailed = false
            eventsAlive = true
            try {
                pump(watch) { context.isActive }
            } catch (_: ClosedWatchServiceException) {
                // the service was closed; handled the same as a normal stop below
            } catch (e: Throwable) {
                runCatching { watch.close() }
                eventsAlive = false
                // a stop caused by cancellation says nothing about the folder
                eventsFailed = context.isActive
                throw e
            }
            runCatching { watch.close() }
            eventsAlive = false
            // A stop while still active means the folder's events broke, so the periodic look
            // takes over; a stop from cancellation leaves the flag false.
            eventsFailed = context.isActive
            if (context.isActive) {
                Log.i(TAG, "folder events stopped; looking periodically until they can be registered again")
            }
        }
    }

    /**
     * Reads events from [watch] until [isActive] turns false or the key can
     * no longer be reset. An overflow or a change to a candidate file calls
     * [onChange]. Exceptions, including [ClosedWatchServiceException], go to
     * the caller.
     */
    private fun pump(watch: WatchService, isActive: () -> Boolean) {
        while (isActive()) {
            // The bounded wait lets the loop recheck isActive every EVENT_WAIT_MILLIS; a blocking
            // take() would keep a cancelled coroutine waiting until the next event.
            val key = watch.poll(EVENT_WAIT_MILLIS, TimeUnit.MILLISECONDS) ?: continue
            // only names that could be watch-folder files count
            val relevant = key.pollEvents().any { event ->
                event.kind() == StandardWatchEventKinds.OVERFLOW ||
                    (event.context() as? Path)?.let { WatchFolderFiles.isCandidateName(it.fileName.toString()) } == true
            }
            // One onChange per batch of events, however many entries changed, because it only asks
            // for another look at the folder.
            if (relevant) onChange()
            // A key that cannot be reset is no longer valid, for example because the folder was
            // deleted or became inaccessible; returning lets watchEvents open a fresh service.
            if (!key.reset()) return
        }
    }

    companion object {
        private const val TAG = "BradaniaWatch"

        /** How long one wait on the watch service lasts before cancellation is checked again. */
        private const val EVENT_WAIT_MILLIS = 500L

        /** File store types, lowercased, of network and remote filesystems. */
        private val REMOTE_TYPES = setOf(
            "smbfs", "cifs", "smb3",
            "nfs", "nfs4", "afpfs", "webdav", "davfs", "ftp",
            "sshfs", "9p", "ncpfs",
        )

        /**
         * Fragments of lowercased path segments that mark a cloud provider's
         * synced folder.
         */
        private val CLOUD_MARKERS = listOf(
            "onedrive", "dropbox", "google drive", "googledrive",
            "icloud", "clouddocs", "cloudstorage", "box sync",
            "pcloud", "nextcloud",
        )
        // GetDriveTypeW return values this classification needs.
        private const val DRIVE_REMOVABLE = 2
        private const val DRIVE_FIXED = 3
        private const val DRIVE_RAMDISK = 6

        /**
         * Decides how far events on [folder] can be trusted: UNC paths and
         * cloud-synced folders are remote; on Windows the drive type decides,
         * elsewhere the file store type. Errors propagate to [Reliability.of].
         */
        private fun classify(folder: Path): Reliability {
            // The path is normalized first so that relative paths and ".." segments cannot hide a
            // UNC prefix or a cloud segment from the checks below.
            val absolute = folder.toAbsolutePath().normalize()
            val text = absolute.toString()
            // UNC paths are network shares.
            if (text.startsWith("\\\\") || text.startsWith("//")) return Reliability.REMOTE
            // cloud providers' synced folders
            if (absolute.any { segment -> CLOUD_MARKERS.any(segment.toString().lowercase()::contains) }) return Reliability.REMOTE
            if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
                // removable, fixed and RAM disks count as local
                val root = absolute.root ?: return Reliability.REMOTE
                return when (windowsDriveType(root.toString())) {
                    DRIVE_REMOVABLE, DRIVE_FIXED, DRIVE_RAMDISK -> Reliability.LOCAL
                    else -> Reliability.REMOTE // unknown, network, CD-ROM, or the call failed
                }
            }
            // network and FUSE filesystems are remote
            val type = Files.getFileStore(absolute).type().lowercase()
            // FUSE filesystems report types such as "fuse.sshfs", which is why a prefix match is
            // used rather than a set lookup.
            if (type in REMOTE_TYPES || type.startsWith("fuse") ||
                "osxfuse" in type || "macfuse" in type
            ) return Reliability.REMOTE
            return Reliability.LOCAL
        }

        /**
         * Calls GetDriveTypeW through the foreign function API. Any failure
         * of the call returns -1, which classifies the folder as remote.
         */
        private fun windowsDriveType(root: String): Int = try {
            // The confined arena owns both the library lookup and the argument buffer, so both are
            // released when the call returns; the native pointer must not outlive this block.
            Arena.ofConfined().use { arena ->
                val kernel32 = SymbolLookup.libraryLookup("kernel32", arena)
                val linker = Linker.nativeLinker()
                // UINT GetDriveTypeW(LPCWSTR lpRootPathName)
                val getDriveType = linker.downcallHandle(
                    kernel32.find("GetDriveTypeW").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                )
                // The string is NUL-terminated by hand because GetDriveTypeW reads an LPCWSTR up
                // to its terminator; UTF-16LE matches the wide-character encoding on Windows. For
                // "C:\" this gives 8 bytes, 2 per character plus 2 for the terminator.
                val wide = "$root\u0000".toByteArray(Charsets.UTF_16LE)
                getDriveType.invokeWithArguments(
                    arena.allocateFrom(ValueLayout.JAVA_BYTE, *wide),
                ) as Int
            }
        } catch (_: Throwable) {
            -1
        }

        /** Default poll interval while events are not trusted, in milliseconds. */
        const val FAST_POLL_MILLIS = 30_000L

        /** Default poll interval while events are trusted, in milliseconds. */
        const val SLOW_POLL_MILLIS = 300_000L
    }
}
