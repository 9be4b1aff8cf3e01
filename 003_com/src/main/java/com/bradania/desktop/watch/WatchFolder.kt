package com.bradania.desktop.watch

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.reader.SyncRetryScheduler
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.sync.WatchedFolderStore
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The desktop watched folder: drives a [WatchFolderEngine] from filesystem signals, a debounced
 * request queue and a retry scheduler.
 *
 * @param library when present, told about the documents a pass created.
 */
class WatchFolder(

	private val context: Context,

	private val scope: CoroutineScope,

	private val library: DesktopLibrary? = null,

	uploader: () -> WatchFolderUploader? = { mendeleyUploader(context) },

	private val online: SyncRetryScheduler.OnlineProbe = SyncRetryScheduler.OnlineProbe.Interfaces,

	private val files: WatchFolderFiles = WatchFolderFiles(),

	engine: WatchFolderEngine? = null,

	private val signalsFor: (Path, () -> Unit) -> WatchFolderSignals = { folder, onChange ->
		WatchFolderSignals(scope, folder, onChange = onChange)
	},

	private val debounceMillis: Long = DEBOUNCE_MILLIS,
) {


	/**
	 * Hands out uploaders backed by one Mendeley client, rebuilt when the signed-in account changes.
	 */
	@SuppressLint("StaticFieldLeak")
	companion object {
		private const val TAG = "BradaniaWatch"
		const val DEBOUNCE_MILLIS = 750L
		private const val MIN_SETTLE_RECHECK_MILLIS = 50L

		/** The watcher currently in use, if any. */
		var active: WatchFolder? by mutableStateOf<WatchFolder?>(null)

		private var client: MendeleyClient? = null

		/**
		 * An uploader for the signed-in account, or `null` when no account with tokens is active.
		 * The [client] is reused while it belongs to that account.
		 */
		@Synchronized
		fun mendeleyUploader(context: Context): WatchFolderUploader? {
			// An account id without tokens counts as signed out.
			val account = AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null } ?: return null

			// The cached client is reused only for the same account; any other account gets a
			// fresh client, which then replaces the cached one.
			val pinned = client?.takeIf { it.accountId == account } ?: MendeleyClient(context, account)
				.also { client = it }

			return MendeleyWatchFolderUploader(pinned)
		}
	}

	/** The one status line the UI shows. */
	sealed interface Line {

		/** Pulling in a new file. */
		data class Importing(val name: String) : Line

		/** Pulled in [count] this sweep. */
		data class Imported(val count: Int) : Line

		/** Renamed [count] this sweep. */
		data class Renamed(val count: Int) : Line

		/** The last pass had failures; [failure] says what kind. */
		data class Failed(val failure: WatchFolderEngine.Failure) : Line
	}

	/** Where the folder stands, as one value. */
	enum class State {

		/** Nothing chosen. */
		OFF,

		/** Chosen, but the engine reported it locked. */
		LOCKED,

		/** Chosen, but no Mendeley account. */
		SIGNED_OUT,

		/** Chosen, but not reachable right now. */
		UNAVAILABLE,

		/** Running. */
		WATCHING,
	}

	/** Persists the chosen folder across launches. */
	private val store = WatchedFolderStore(context)

	val engine = engine ?: WatchFolderEngine(

		context = context,

		files = files,

		uploader = uploader,

		isOnline = online::isOnline,
	)

	var folder by mutableStateOf<Path?>(store.treeUri?.let { WatchFolderFiles.toPath(it) })
		private set

	// Before the first pass a saved folder is assumed to be watched; the pass corrects it.
	var state by mutableStateOf(if (folder == null) State.OFF else State.WATCHING)
		internal set

	var line by mutableStateOf<Line?>(null)
		internal set

	val watchesPeriodically: Boolean get() = state == State.WATCHING && signals?.periodicOnly == true

	/** One conflated queue for every trigger, so a burst collapses into a single pending pass. */
	private val requests = Channel<Unit>(Channel.CONFLATED)

	/** Keeps passes, [choose] and [stopWatching] from interleaving. */
	private val passLock = Mutex()

	/** Schedules another pass after failures. */
	private val retry = SyncRetryScheduler(scope, online) { rescan() }

	/** The live listener for the chosen folder, while there is one. */
	internal var signals by mutableStateOf<WatchFolderSignals?>(null)

	/** One job per watching loop, retired together. */
	private var jobs: List<Job> = emptyList()

	/** The settle timer is cancelled and replaced on every finished pass; only the latest one may fire. */
	private var settleJob: Job? = null

	/**
	 * Advanced whenever a folder is chosen or dropped; a pass that started under an older value is
	 * told to stop.
	 */
	@Volatile
	private var generation = 0

	/** Start watching and read the folder once. */
	fun start() {
		// A second start while running is ignored, so there is never more than one worker draining
		// the queue.
		if (jobs.isNotEmpty()) return

		val worker = scope.launch(Dispatchers.Default) {
			for (pending in requests) {
				// Waiting before the pass lets triggers arriving during the delay fold into the
				// one conflated slot, so a burst of file events costs a single pass.
				delay(debounceMillis)
				// one failed pass must not end the loop for good; every later trigger would vanish
				try {
					pass()
				} catch (error: Throwable) {
					// Cancellation must still end the loop, or close could never stop the worker.
					if (error is CancellationException) throw error
					Log.w(TAG, "watch pass failed: ${error::class.simpleName}")
				}
			}
		}

		/** Re-decide the folder whenever the pro unlock changes. */
		val lockWatcher = scope.launch {
			// drop(1) skips the value read at subscription, so only a real change of entitlement
			// triggers a rescan; start already queues one.
			snapshotFlow { BillingStore.entitlements.isUnlocked() }
				.distinctUntilChanged()
				.drop(1)
				.collect {

					/** Files given up on under the old entitlement are tried again. */

					engine.forgetAttempts()

					rescan()
				}
		}

		jobs = listOf(worker, lockWatcher)

		rescan()
	}

	/** Queues a pass; bursts collapse into one. */
	fun rescan() {
		// With a conflated channel this never suspends; after close it fails quietly and the
		// request is dropped.
		requests.trySend(Unit)
	}

	/**
	 * The rules behind the folder changed: forget which files were given up on and read the folder
	 * again.
	 */
	fun settingsChanged() {

		engine.forgetAttempts()

		rescan()
	}

	/** Point the watcher at [chosen]; unless [includeExisting], files already there are marked as processed. */
	fun choose(chosen: Path, includeExisting: Boolean) {

		// The folder is kept either way; while locked, the paywall tells why nothing is read from it
		// (a pass then ends as LOCKED and listens no further).
		Paywall.require(Analytics.PaywallGate.WATCH_FOLDER)

		// Under the lock, so no pass runs against a half-switched folder.
		generation++
		scope.launch {
			passLock.withLock {
				// The old listener is closed before the folder changes, so no event from the
				// previous folder queues a pass for the new one.
				closeSignals()
				store.treeUri = WatchFolderFiles.toUri(chosen)
				folder = chosen
				line = null
				engine.forgetAttempts()
				// A failure while marking existing files is swallowed, so the folder is still
				// switched and a pass still queued.
				if (!includeExisting) runCatching { engine.markExistingAsProcessed() }
			}

			// Queued after the lock is released; the worker's pass takes the same lock and would
			// otherwise wait on it.
			rescan()
		}
	}

	/** Stop watching and forget the chosen folder. */
	fun stopWatching() {
		generation++
		scope.launch {
			passLock.withLock {
				closeSignals()
				retry.reset()
				store.treeUri = null
				folder = null
				line = null

				state = State.OFF
			}
		}
	}

	/** See [WatchFolderEngine.countUnknown]. */
	suspend fun countUnknown(chosen: Path): Int? = engine.countUnknown(chosen)

	private suspend fun pass(): Unit = passLock.withLock {
		val started = generation

		// The pass captures the generation it started under; a later choose or stopWatching bumps
		// it, so the engine is told to stop instead of finishing against a folder that is gone.
		when (val result = engine.run(isStale = { generation != started }) { name -> line = Line.Importing(name) }) {
			WatchFolderEngine.Result.NoFolder -> quiet(State.OFF)

			WatchFolderEngine.Result.Locked -> quiet(State.LOCKED)

			WatchFolderEngine.Result.SignedOut -> quiet(State.SIGNED_OUT)

			/** Keep listening so the folder is read again once it is reachable. */
			WatchFolderEngine.Result.Unavailable -> {
				ensureSignals()
				state = State.UNAVAILABLE
			}

			is WatchFolderEngine.Result.Done -> {

				ensureSignals()

				state = State.WATCHING

				report(result)

				if (result.created.isNotEmpty()) library?.adoptCreated(result.created)

				// The previous timer is cancelled first, so only the timer of the latest pass can
				// trigger a rescan.
				settleJob?.cancel()
				// Only when some files are still unsettled is a recheck scheduled, so a quiet
				// folder never re-reads itself on a timer; the floor keeps a zero settle time from
				// spinning.
				if (result.unsettled > 0) settleJob = scope.launch {
					delay(files.settleMillis.coerceAtLeast(MIN_SETTLE_RECHECK_MILLIS))
					rescan()
				}

				// changed is always false here, so the scheduler decides only from failures and
				// retry.
				retry.noteOutcome(
					threw = false,
					pushFailures = result.failures,
					hasPendingWork = result.retry,
				)
			}
		}
	}

	/** Turns a finished pass into the line the UI shows. */
	private fun report(result: WatchFolderEngine.Result.Done) {
		line = when {

			// A failure count with no kind attached is shown as REFUSED.
			result.failures > 0 -> Line.Failed(result.failure ?: WatchFolderEngine.Failure.REFUSED)

			result.created.isNotEmpty() -> Line.Imported(result.created.size)

			result.renamed > 0 -> Line.Renamed(result.renamed)

			/** Nothing new: clear a stale progress line, and a failure nothing is still waiting on. */

			line is Line.Importing -> null
			// A failure line is kept while files are still waiting or a retry is pending, so the
			// user keeps seeing why nothing moved.
			line is Line.Failed && result.waiting == 0 && !result.retry -> null
			else -> line
		}
	}

	/** Winds down for a state in which nothing can be read. */
	private fun quiet(next: State) {
		closeSignals()

		retry.reset()

		settleJob?.cancel()

		state = next

		// A leftover progress line is cleared, but a failure or count line stays visible.
		if (line is Line.Importing) line = null
	}

	/** Opens the listener for the chosen folder unless one is already open. */
	private fun ensureSignals() {
		val watched = folder ?: return

		// At most one listener is open; a second pass while watching keeps the existing one.
		if (signals != null) return

		// The listener only queues a rescan, so its events go through the same debounce as every
		// other trigger.
		signals = signalsFor(watched) { rescan() }.also(WatchFolderSignals::start)
	}

	private fun closeSignals() {

		signals?.close()

		signals = null
	}

	fun close() {
		jobs.forEach(Job::cancel)

		jobs = emptyList()
		settleJob?.cancel()
		closeSignals()
		retry.close()
		requests.close()
	}

	/** Diagnostics for the troubleshooting log: what state the folder is in + engine counters. */
	fun diagnostics(): Map<String, Any> = mapOf(
		"state" to state.name,
		"events" to (signals?.eventsAlive == true),
		"periodicOnly" to (signals?.periodicOnly == true),
		"lastPass" to engine.lastCounts,
	)
}
