package com.bradania.desktop.plugin

import com.bradania.mendeley.translation.Doorbell

import org.json.JSONArray
import org.json.JSONObject

/**
 * Home — serves this host's wake card.
 *
 * **Authority.**  `wakeCard` answers only a caller paired in the wake-helper role and
 * refuses everyone else, including requests that arrive without a caller.
 */
public class HomePlugin(
    private val devices: PairedDevices,
    /** Asked on every card: the network the door currently listens on, if any. */
    private val door: () -> HostNetwork?,
    private val networks: () -> List<HostNetwork> = { HostNetworks.candidates() },
    private val clock: () -> Long = System::currentTimeMillis,
) : Plugin {

    override val manifest: PluginManifest = PluginManifest(
        "com.bradania.home",
        "1.0.0",
        listOf(NAME to VERSION),
        emptyList(),
    )

    private val service: PluginService = object : PluginService {
        override val name: String = NAME
        override val version: Int = VERSION

        // Without a caller there is no role to check, so this refuses.
        override fun handle(request: JSONObject): JSONObject =
            JSONObject().put("error", "not for this caller")

        override fun handle(request: JSONObject, caller: PairedDevices.Device?): JSONObject =
            if (caller?.role != "wake-helper") {
                handle(request)
            } else when (request.optString("op")) {
                OP_WAKE_CARD -> card()
                else -> JSONObject().put("error", "unknown op")
            }
    }

    override fun services(): List<PluginService> = listOf(service)

    internal fun card(): JSONObject {
        val candidates = networks()
        // The network the door listens on, else the first candidate.
        val active = door() ?: candidates.firstOrNull()
        return JSONObject()
            .put("v", CARD_VERSION)
            .put("name", LanHost.serviceName())
            .put("rooms", JSONArray(devices.readers().map { Doorbell.room(it.key) }))
            .put("macs", JSONArray(HostNetworks.wakeAddresses(active, candidates)))
            .apply { active?.broadcast?.hostAddress?.let { put("broadcast", it) } }
            .put("addresses", JSONArray(listOfNotNull(active?.address?.hostAddress)))
            .put("at", clock())
    }

    public companion object {
        public const val NAME: String = "home"
        public const val VERSION: Int = 1

        /** Ask for this host's wake card. */
        public const val OP_WAKE_CARD: String = "wakeCard"

        /** Version of the wake-card shape itself — distinct from the service [VERSION]. */
        public const val CARD_VERSION: Int = 1
    }
}
