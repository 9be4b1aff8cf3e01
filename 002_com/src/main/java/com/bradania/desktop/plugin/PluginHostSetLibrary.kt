package com.bradania.desktop.plugin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-applies the plugin host's configuration. */
internal suspend fun setLibrary() {
    // The host configuration is applied on the IO dispatcher, keeping it off the caller's thread.
    withContext(Dispatchers.IO) { PluginHost.apply() }
}
