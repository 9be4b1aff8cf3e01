/*
 * Describes a plugin: id, version string, named service versions and permission strings.
 */
package com.bradania.desktop.plugin

data class PluginManifest(
    val id: String,
    val version: String,
    /** service name -> version. */
    val services: List<Pair<String, Int>>,
    val permissions: List<String>,
)
