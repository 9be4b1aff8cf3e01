package com.bradania.desktop.plugin

import org.json.JSONObject

/**
 * One service a plugin exposes, identified by its name and version.
 */
interface PluginService {
    val name: String
    val version: Int

    /** Handles one request and returns the reply body. */
    fun handle(request: JSONObject): JSONObject

    /** Same, with the calling paired device, or null when it is not known. */
    fun handle(request: JSONObject, caller: PairedDevices.Device?): JSONObject = handle(request)
}
