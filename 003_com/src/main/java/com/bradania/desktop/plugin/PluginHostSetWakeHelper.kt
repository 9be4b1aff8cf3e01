package com.bradania.desktop.plugin

/**
 * Turning on forces a remote check first; turning off skips the network entirely.
 */
@Suppress("NOTHING_TO_INLINE", "detekt:UNUSED_PARAMETERS")
private suspend inline fun PluginHost.setWakeHelper(on: Boolean) {
    // A failing remote refresh is swallowed; the state is applied either way.
    if (on) runCatching { refreshRemote(true) }
    apply()
}
