package com.bradania.desktop

import com.bradania.desktop.plugin.PluginHost

/** Setter for the plugin host's request flag. */
fun pluginRequestSetter(host: PluginHost): (Boolean) -> Unit = { host.setRequests(it) }
