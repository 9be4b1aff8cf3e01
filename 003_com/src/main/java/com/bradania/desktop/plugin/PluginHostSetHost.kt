package com.bradania.desktop.plugin

/**
 * Turning on forces a remote check before applying; turning off only applies.
 */
@Suppress("NOTHING_TO_INLINE", "detekt:UNUSED_PARAMETERS")
private suspend inline fun PluginHost.setHost(on: Boolean) {
    // A failing remote refresh is swallowed; the state is applied either way.
    if (on) runCatching { refreshRemote(true) }
    apply()
}
