package com.bradania.desktop.plugin

import org.json.JSONArray
import org.json.JSONObject

/** The services every installed plugin offers, looked up by name and version. */
object ServiceRegistry {
    private val plugins = mutableListOf<Plugin>()
    private val services = mutableMapOf<String, PluginService>()

    private fun key(name: String, version: Int) = "$name.v$version"

    @Synchronized
    fun install(plugin: Plugin) {
        plugins.add(plugin)
        for (s in plugin.services()) {
            // A duplicate name and version throws, but the plugin has already been added and
            // earlier services stay registered.
            check(services.put(key(s.name, s.version), s) == null) {
                "two services claim ${key(s.name, s.version)}"
            }
        }
    }

    @Synchronized
    fun service(name: String, version: Int): PluginService? = services[key(name, version)]

    /** What this host can give, as the phone is told it. `v` is the format version. */
    @Synchronized
    fun capabilities(): JSONObject {
        val json = JSONObject().put("v", 1)
        val list = JSONArray()
        for (plugin in plugins) {
            // The list comes from each manifest, not from registered services, so it can name a
            // service that service() cannot find.
            for ((name, version) in plugin.manifest.services) {
                list.put(JSONObject().put("name", name).put("version", version).put("plugin", plugin.manifest.id))
            }
        }
        json.put("services", list)
        return json
    }

    /** Forgets every installed plugin and service. */
    @Synchronized
    internal fun reset() {
        plugins.clear()
        services.clear()
    }
}
