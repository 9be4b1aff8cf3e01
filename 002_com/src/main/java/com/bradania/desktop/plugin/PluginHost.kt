package com.bradania.desktop.plugin

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.desktop.ui.DesktopAppUpdate
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The one place the desktop's plugins meet.
 *
 * It owns the device list both plugins talk about, starts the translation
 * resident, and reconciles what actually runs with the switches and the facts.
 * See [HostPlan.decide] for the decision table.
 *
 * The facts it decides from are injected ([remoteInfo], [refreshRemote],
 * [modelReady], [networks]) so tests can swap them.
 */
object PluginHost {

    /** The one list of machines both plugins see. */
    val devices = PairedDevices()

    /** The one door both plugins listen through (it only opens on demand). */
    val lan = LanHost(devices)

    /** Translation's remote work runs on this device. */
    internal val translate = TranslatePlugin()

    /** Requests' remote work runs on this device. Built only when it can exist. */
    internal val resident: RequestsResident? by lazy {
        // Any failure while building the resident leaves null, which everything else reads as "no
        // resident can exist here".
        runCatching { editionResident(translate, devices) }.getOrNull()
    }

    /** The helper that throws the switch. */
    internal val wake: WakeHelper by lazy { WakeHelper() }

    /** Where this device reads one's library. */
    internal val library = LibraryPlugin()

    /** What the plugin shows, built on the one place that owns the device list. */
    private val home: HomePlugin by lazy {
        // The network is read from the live door state, so it is null whenever the door is not
        // listening.
        HomePlugin(
            devices = devices,
            door = { (host as? HostState.Listening)?.network },
        )
    }

    // Observable switches and state.
    var hostOn by singletonStateOf(false)
        private set
    var requestsOn by singletonStateOf(false)
        private set
    var wakeOn by singletonStateOf(false)
        private set
    var libraryOn by singletonStateOf(false)
        private set
    internal var readiness by singletonStateOf(HostPlan.Readiness.NO_MODEL)
        private set
    internal var plan by singletonStateOf(
        HostPlan.decide(HostPlan.Facts(false, false, false, HostPlan.Readiness.NO_MODEL, false, false, false, false))
    )
        private set

    /** What the door is actually doing right now. */
    internal var host by singletonStateOf<HostState>(HostState.Off)
        private set

    sealed interface HostState {
        /** Not asked for — nothing listens, nothing is held. */
        data object Off : HostState

        /** Asked for, kept tied — for the reason the plan names. */
        data class Held(val why: HostPlan.Held) : HostState

        /** Nothing to listen on. */
        data object NoNetwork : HostState

        /** Asked for, but the networks here are not the one chosen. */
        data class Elsewhere(val here: List<HostNetwork>) : HostState

        /** The door is open. */
        data class Listening(
            val network: HostNetwork,
            val port: Int,
            /** Other networks present, offered but not the one chosen. */
            val others: List<HostNetwork>,
        ) : HostState

        /** Asked for, but the door would not open (the port is taken, say). */
        data object Failed : HostState
    }

    // ---- Facts the plan can never invent -------------------------------------

    /** The latest update information, injected so tests can swap it. */
    internal var remoteInfo: () -> AppUpdateInfo = { DesktopAppUpdate.checker.current }

    /** Refreshes the update information; injected so tests can swap it. */
    internal var refreshRemote: suspend (force: Boolean) -> Unit = { force ->
        // A forced refresh always asks; otherwise only a stale answer is refreshed.
        if (force) DesktopAppUpdate.checker.check() else DesktopAppUpdate.checker.checkIfStale()
        Unit
    }

    /** Whether the translation model is here. Injected so tests can swap it. */
    internal var modelReady: () -> Boolean = { TranslationModelStore.ready() }

    /** What is plugged in here right now. */
    internal var networks: () -> List<HostNetwork> = { HostNetworks.candidates() }

    /** Whether the door announces itself on the network when it opens. */
    internal var announce = true

    // ---- Predicates for the cards --------------------------------------------

    /** Whether the current plan keeps something running. */
    val keepsRunning: Boolean get() = plan.keepsRunning

    // ---- Lifecycle ------------------------------------------------------------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var started = false

    /** Start once, load what was saved, reconcile. Idempotent. */
    @Synchronized
    fun start() {
        // A second call returns here, so the services are installed and prefs are loaded only once
        // per process.
        if (started) return
        started = true
        ServiceRegistry.install(translate)
        ServiceRegistry.install(home)
        ServiceRegistry.install(library)
        hostOn = HostPrefs.hostOn
        requestsOn = HostPrefs.requestsOn
        wakeOn = HostPrefs.wakeHelperOn
        libraryOn = HostPrefs.libraryOn
        // The update information is refreshed once before the first reconcile, so the first plan
        // can see a stopped remote.
        scope.launch { refreshRemote(false); apply() }
    }

    /** The model files just appeared (or were removed) — re-read the facts. */
    fun modelChanged() {
        scope.launch {
            apply()
        }
    }

    /** Re-read the facts. */
    fun refresh() {
        scope.launch {
            refreshRemote(false)
            apply()
        }
    }

    /** The switches were thrown. Nothing else turns them. */
    fun setHost(on: Boolean) {
        // Host and requests cannot be switched on until readiness is READY; switching off is
        // always allowed, so a host can be turned off with the model gone.
        if (on && currentReadiness() != HostPlan.Readiness.READY) return
        // Pins the first candidate network at the moment the switch is thrown, so later reconciles
        // open on that network and not whichever happens to be listed first.
        if (on && HostPrefs.network == null) HostPrefs.network = networks().firstOrNull()?.identity
        HostPrefs.hostOn = on
        hostOn = on
        // Turning the host off closes the device window too.
        if (!on) devices.closeWindow()
        // Every change queues a reconcile on the single-threaded scope, so the switch is saved and
        // shown before the plan catches up.
        scope.launch { apply() }
    }

    fun setRequests(on: Boolean) {
        // Without a resident for this edition the switch is refused, so requestsOn is never saved
        // true where nothing could run.
        if (on && (currentReadiness() != HostPlan.Readiness.READY || resident == null)) return
        HostPrefs.requestsOn = on
        requestsOn = on
        scope.launch { apply() }
    }

    fun setLibrary(on: Boolean) {
        // Turning it on fixes a network if none was chosen yet.
        if (on && HostPrefs.network == null) HostPrefs.network = networks().firstOrNull()?.identity
        HostPrefs.libraryOn = on
        libraryOn = on
        scope.launch { apply() }
    }

    fun setWakeHelper(on: Boolean) {
        HostPrefs.wakeHelperOn = on
        wakeOn = on
        scope.launch { apply() }
    }

    /** Pair this desktop with a helper on another computer. */
    internal suspend fun pairWakeTarget(found: WakeHelper.Found, code: String): WakeHelper.Paired {
        // A failed pairing throws before the reconcile is queued, leaving the plan as it was.
        val paired = wake.pair(found, code, LanHost.computerLabel())
        scope.launch { apply() }
        return paired
    }

    /** Forget the paired helper. */
    internal fun forgetWakeTarget() {
        wake.forget()
        scope.launch { apply() }
    }

    /** Start the resident if one exists, without writing the switch. */
    fun startResident() { resident?.start() }

    /** Stop whatever resident exists, without writing the switch — see [startResident]. */
    fun stopResident() {
        // Only a running resident is stopped, so stopping twice is harmless.
        resident?.let { if (it.running) it.stop() }
    }

    /** Use this network from now on. */
    internal fun useNetwork(network: HostNetwork) {
        HostPrefs.network = network.identity
        scope.launch { apply() }
    }

    /** Everything this process started, turned off. */
    fun shutdown() {
        // Each stop is guarded on its own, so one failing still lets the others stop.
        runCatching { stopResident() }
        runCatching { wake.stop() }
        runCatching { lan.stop() }
    }

    // ---- The reconcile --------------------------------------------------------

    private fun currentReadiness(): HostPlan.Readiness =
        HostPlan.readiness(runCatching { modelReady() }.getOrDefault(false), TranslationTiers.current)

    /**
     * Apply the plan to what is actually running. Serialized on [scope] (one
     * thread) so two reconciles can never both decide "open" and both open one.
     */
    @Synchronized
    internal fun apply() {
        // A failing update source counts as no information, so a broken check never blocks the
        // reconcile.
        val remote = runCatching { remoteInfo() }.getOrDefault(AppUpdateInfo.NONE)
        val installed = BuildConfig.VERSION_NAME
        val here = currentReadiness()
        val next = HostPlan.decide(
            HostPlan.Facts(
                hostOn = hostOn,
                requestsOn = requestsOn,
                wakeOn = wakeOn,
                readiness = here,
                hostStopped = remote.hostStopped(installed),
                requestsStopped = remote.requestsStopped(installed),
                // Whether a resident can exist at all, not the switch.
                hasResident = resident != null,
                wakeTargetPaired = wake.paired,
                libraryOn = libraryOn,
            ),
        )
        // Readiness and the door state are written before the resident and helper are touched, so
        // the cards can show the new state while those are still starting.
        readiness = here
        host = applyHost(next)
        // The resident follows the plan, not the switch: a stopped remote or missing model turns
        // it off even while requestsOn stays true.
        if (next.resident) startResident() else stopResident()
        // The helper is stopped only when running, so a reconcile that keeps it off calls nothing
        // on it.
        if (next.wake) wake.start() else if (wake.running) wake.stop()
        // Published last, once everything has been applied.
        plan = next
    }

    /** Tests only. Puts the switches, saved prefs and seams back to their defaults. */
    @Synchronized
    internal fun resetForTests() {
        // The door stops first so later tests start from a closed door; the seams go back to the
        // real sources afterwards.
        lan.stop()
        runCatching { resident?.stop() }
        runCatching { wake.stop() }
        HostPrefs.hostOn = false
        HostPrefs.requestsOn = false
        HostPrefs.wakeHelperOn = false
        HostPrefs.libraryOn = false
        HostPrefs.network = null
        // Zero as the saved port lets the next open pick a port afresh.
        HostPrefs.port = 0
        hostOn = false; requestsOn = false; wakeOn = false; libraryOn = false
        host = HostState.Off
        remoteInfo = { DesktopAppUpdate.checker.current }
        refreshRemote = { force -> if (force) DesktopAppUpdate.checker.check() else DesktopAppUpdate.checker.checkIfStale(); Unit }
        modelReady = { TranslationModelStore.ready() }
        networks = { HostNetworks.candidates() }
        announce = true
    }

    /** Bring the door to what the plan asks, and say what it did. */
    private fun applyHost(plan: HostPlan.Plan): HostState {
        // Not listening always closes the device window too, whether the plan says off or held.
        if (!plan.listen) {
            if (lan.running) lan.stop()
            devices.closeWindow()
            (plan.hostHeld)?.let { return HostState.Held(it) }
            return HostState.Off
        }
        val networks = networks()
        // When listening is asked for, the saved choice and what is plugged in decide together: no
        // network, only other networks, or one to use; the first two close the door rather than
        // open it on a network the user never chose.
        return when (val choice = HostNetworks.choose(networks, HostPrefs.network)) {
            HostNetworks.Choice.None -> {
                if (lan.running) lan.stop()
                HostState.NoNetwork
            }
            // Not the chosen network: stay closed.
            is HostNetworks.Choice.Elsewhere -> {
                if (lan.running) lan.stop()
                HostState.Elsewhere(choice.here)
            }
            is HostNetworks.Choice.Use -> {
                val network = choice.network
                val others = networks.filter { it.identity != network.identity }
                // The first network opened becomes the chosen one.
                if (HostPrefs.network == null) HostPrefs.network = network.identity
                // Already listening on this address: leave the door as it is.
                if (lan.running && lan.address == network.address) {
                    HostState.Listening(network, lan.boundPort, others)
                } else {
                    if (lan.running) lan.stop()
                    // Open the door; a failure is reported as Failed.
                    runCatching { lan.start(network.address, HostPrefs.port, announce) }
                        .fold(
                            onSuccess = { port ->
                                HostPrefs.port = port
                                HostState.Listening(network, port, others)
                            },
                            onFailure = { cause ->
                                // Only the exception's class is logged, not its message or trace.
                                Log.w(TAG, "the door did not open: ${cause::class.simpleName}")
                                HostState.Failed
                            },
                        )
                }
            }
        }
    }

    /**
     * Only the exception class is logged under this tag.
     */
    private const val TAG = "BradaniaTranslate"

    /** How often the update information is checked. */
    const val REMOTE_CHECK_MS = 30 * 60 * 1000L

    /** The interval of the periodic tick. */
    const val TICK_MS = 30_000L
}
