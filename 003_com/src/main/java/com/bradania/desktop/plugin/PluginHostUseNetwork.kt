/*
 * Runs one PluginHost.apply pass immediately, letting any exception reach the caller.
 */
package com.bradania.desktop.plugin

internal suspend fun pluginHostUseNetwork() {
    PluginHost.apply()
}
