/*
 * Private inline PluginHost extension that returns whatever calling apply() returns.
 */
package com.bradania.desktop.plugin

@Suppress("NOTHING_TO_INLINE", "detekt:UNUSED_PARAMETERS")
private inline fun PluginHost.pairWakeTarget() = apply()
