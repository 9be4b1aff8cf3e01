package com.bradania.desktop.plugin

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.desktop.ui.DesktopAppUpdate
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app-scoped owner of the plugins, the registry, the LAN host and the resident
 * services. A panel only shows and changes state that lives here.
 *
 * The switches are the user's words and are stored in [HostPrefs]; whether the model
 * is there and what the update endpoint says are worked out by [apply], which decides
 * the whole plan from both.
 */
object PluginHost {

    val devices = PairedDevices()

    val lan = LanHost(devices)

    internal val translate = TranslatePlugin()

    // Built once; null when the resident service cannot be built.
    internal val resident: RequestsResident? by lazy {
        runCatching { editionResident(translate, devices) }.getOrNull()
    }

    internal val wake: WakeHelper by lazy { WakeHelper() }

    // Reports the network the host is listening on, if any.
    private val home: HomePlugin by lazy {
        HomePlugin(devices, { (host as? HostState.Listening)?.network })
    }

    // What the decider is given, and what the panels read.
    //
    // The three switches are the user's own words. [readiness] is code's words (the model
    // is there, or it is not) and so is [plan], the whole decision worked from them.
    // [host] is what opening the door actually came to.
    var hostOn by mutableStateOf(false); private set
    var requestsOn by mutableStateOf(false); private set
    var wakeOn by mutableStateOf(false); private set
    internal var readiness by mutableStateOf(HostPlan.Readiness.NO_MODEL); private set
    /**
     * Starts from a plan decided on all-off facts, so panels have something to show before the
     * first apply.
     */
    internal var plan by mutableStateOf(HostPlan.decide(HostPlan.Facts(false, false, false, HostPlan.Readiness.NO_MODEL, false, false, false, false))); private set
    internal var host by mutableStateOf<HostState>(HostState.Off); private set

    // The update endpoints, replaceable so tests can drive the decision without the network.
    internal var remoteInfo: () -> AppUpdateInfo = { DesktopAppUpdate.checker.current }
    internal var refreshRemote: suspend (Boolean) -> Unit = { if (it) DesktopAppUpdate.checker.check() else DesktopAppUpdate.checker.checkIfStale() }

    // Whether the translation model is present, replaceable for tests.
    internal var modelReady: () -> Boolean = { TranslationModelStore.ready() }

    // The interfaces the computer can listen on, replaceable so a test says which;
    // and whether the host announces itself when it starts listening.
    internal var networks: () -> List<HostNetwork> = { HostNetworks.candidates() }
    internal var announce = true

    /**
     * One thread at a time: every apply launched from a switch or a change runs in order, never
     * two at once, and a failed launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private var started = false

    const val TICK_MS = 30_000L
    const val REMOTE_CHECK_MS = 1_800_000L

    private const val TAG = "LumaTranslate"

    // Whether the current plan needs the process kept running.
    val keepsRunning: Boolean get() = plan.keepsRunning

    @Synchronized
    fun start() {
        // A second call does nothing, so the services are installed and the switches restored once
        // per process.
        if (started) return
        started = true
        ServiceRegistry.install(translate)
        ServiceRegistry.install(home)
        // Restore the stored switches.
        hostOn = HostPrefs.hostOn
        requestsOn = HostPrefs.requestsOn
        wakeOn = HostPrefs.wakeHelperOn
        scope.launch {
            // The first refresh is not forced; a failing refresh still lets the plan be decided
            // from what is cached.
            runCatching { refreshRemote(false) }
            apply()
        }
    }

    fun modelChanged() { scope.launch { apply() } }

    fun refresh() { scope.launch { apply() } }

    // Each switch writes its own stored value first, then the plan is re-decided off the caller's thread.

    fun setHost(on: Boolean) {
        // Hosting needs the model ready.
        if (on && currentReadiness() != HostPlan.Readiness.READY) return
        // The first time the host is switched on, the first candidate network is remembered.
        if (on && HostPrefs.network == null) HostPrefs.network = networks().firstOrNull()?.identity
        HostPrefs.hostOn = on
        hostOn = on
        // Switching off closes the pairing window.
        if (!on) devices.closeWindow()
        scope.launch {
            // Turning a switch on forces a fresh update check first, so a stop from the endpoint
            // is seen before the host opens.
            if (on) runCatching { refreshRemote(true) }
            apply()
        }
    }

    // Requests needs the model ready and a resident service to run it.
    fun setRequests(on: Boolean) {
        // Without a resident service the switch is refused rather than stored, since nothing could
        // run the requests.
        if (on && (currentReadiness() != HostPlan.Readiness.READY || resident == null)) return
        HostPrefs.requestsOn = on
        requestsOn = on
        scope.launch {
            if (on) runCatching { refreshRemote(true) }
            apply()
        }
    }

    fun setWakeHelper(on: Boolean) {
        HostPrefs.wakeHelperOn = on
        wakeOn = on
        scope.launch {
            if (on) runCatching { refreshRemote(true) }
            apply()
        }
    }

    // Pairs with a found wake target under this computer's label, then re-decides the plan.
    internal suspend fun pairWakeTarget(found: WakeHelper.Found, code: String): WakeHelper.Paired {
        val paired = wake.pair(found, code, LanHost.computerLabel())
        // The plan is re-decided after pairing, since a paired target is one of the facts.
        scope.launch { apply() }
        return paired
    }

    internal fun forgetWakeTarget() {
        wake.forget()
        scope.launch { apply() }
    }

    fun startResident() { resident?.start() }
    /**
     * Stop is only called on a running service, so stopping twice is harmless.
     */
    fun stopResident() { resident?.let { if (it.running) it.stop() } }

    internal fun useNetwork(network: HostNetwork) {
        HostPrefs.network = network.identity
        scope.launch { apply() }
    }

    fun shutdown() {
        // Each stops independently, so one throw does not keep the next from
        // releasing its resources. The switches are not touched.
        runCatching { stopResident() }
        // The wake helper is stopped even if the resident service threw.
        runCatching { wake.stop() }
        runCatching { lan.stop() }
    }

    // A model check that throws counts as no model.
    private fun currentReadiness(): HostPlan.Readiness =
        HostPlan.readiness(runCatching { modelReady() }.getOrDefault(false), TranslationTiers.current)

    // Decides the plan from the switches, the model and the update info, then brings the
    // host, the resident service and the wake helper in line with it.
    @Synchronized
    internal fun apply() {
        // An update check that throws is read as no update info, so the decision still runs
        // offline.
        val info = runCatching { remoteInfo() }.getOrDefault(AppUpdateInfo.NONE)
        val built = BuildConfig.VERSION_NAME
        val ready = currentReadiness()
        val held = HostPlan.Facts(
            hostOn,
            requestsOn,
            wakeOn,
            ready,
            info.hostStopped(built),
            info.requestsStopped(built),
            resident != null,
            wake.paired
        )

        readiness = ready
        val plan = HostPlan.decide(held)
        host = applyHost(plan)
        if (plan.resident) startResident() else stopResident()
        // The wake helper is stopped only while running, mirroring the resident service.
        if (plan.wake) wake.start() else if (wake.running) wake.stop()
        // The plan is published only after the host, resident and wake helper have been brought in
        // line, so a panel never reads a plan the services have not reached yet.
        this.plan = plan
    }

    // Stops everything and restores the stored switches and the seams to their defaults.
    @Synchronized
    internal fun resetForTests() {
        // Not wrapped like the others, so a failing LAN stop ends the reset early.
        lan.stop()
        runCatching { resident?.stop() }
        runCatching { wake.stop() }
        HostPrefs.hostOn = false
        HostPrefs.requestsOn = false
        HostPrefs.wakeHelperOn = false
        HostPrefs.network = null
        HostPrefs.port = 0
        hostOn = false
        requestsOn = false
        wakeOn = false
        host = HostState.Off
        remoteInfo = { DesktopAppUpdate.checker.current }
        refreshRemote = { if (it) DesktopAppUpdate.checker.check() else DesktopAppUpdate.checker.checkIfStale() }
        modelReady = { TranslationModelStore.ready() }
        networks = { HostNetworks.candidates() }
        announce = true
    }

    // Opens, keeps or closes the LAN door according to the plan and the chosen network,
    // and returns what that came to.
    private fun applyHost(plan: HostPlan.Plan): HostState {
        if (!plan.listen) {
            if (lan.running) lan.stop()
            // Not listening also closes the pairing window, so no device can pair while the door
            // is shut.
            devices.closeWindow()
            // A plan that holds the host back says why; otherwise the host is plainly off.
            return plan.hostHeld?.let(HostState::Held) ?: HostState.Off
        }
        val up = networks()
        return when (val choice = HostNetworks.choose(up, HostPrefs.network)) {
            HostNetworks.Choice.None -> {
                if (lan.running) lan.stop()
                HostState.NoNetwork
            }
            is HostNetworks.Choice.Elsewhere -> {
                if (lan.running) lan.stop()
                HostState.Elsewhere(choice.here)
            }
            is HostNetworks.Choice.Use -> {
                val network = choice.network
                // A host first opened through the decider, not the switch, also remembers the
                // network it came to use.
                if (HostPrefs.network == null) HostPrefs.network = network.identity
                // The other candidates are listed so a panel can offer a switch to one of them.
                val others = up.filterNot { it.identity == network.identity }
                // Already listening on the chosen address keeps the door as it is, so the port and
                // the paired devices' connections survive a re-decide.
                if (lan.running && lan.address == network.address) {
                    HostState.Listening(network, lan.boundPort, others)
                } else {
                    if (lan.running) lan.stop()
                    // The stored port is offered again so a restart tends to come back on the same
                    // port; a zero stored port is passed through as it stands.
                    runCatching { lan.start(network.address, HostPrefs.port, announce) }
                        .fold(
                            onSuccess = {
                                HostPrefs.port = it
                                HostState.Listening(network, it, others)
                            },
                            onFailure = {
                                // The class name only, not the message.
                                Log.w(TAG, "the door did not open: ${it::class.simpleName}")
                                HostState.Failed
                            }
                        )
                }
            }
        }
    }

    // What the LAN host came to, so no panel has to guess.
    sealed interface HostState {
        data object Off : HostState
        data class Held(val why: HostPlan.Held) : HostState
        data object NoNetwork : HostState
        data class Elsewhere(val here: List<HostNetwork>) : HostState
        data class Listening(
            val network: HostNetwork,
            val port: Int,
            val others: List<HostNetwork>
        ) : HostState

        // A network was chosen, but the LAN host failed to start on it.
        data object Failed : HostState
    }

}
