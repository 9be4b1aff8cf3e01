package com.bradania.desktop.plugin

/**
 * A plugin: its manifest and the services it provides.
 */
interface Plugin {
    /**
     * Read before services are started, so it should not depend on them.
     */
    val manifest: PluginManifest
    fun services(): List<PluginService>
}
