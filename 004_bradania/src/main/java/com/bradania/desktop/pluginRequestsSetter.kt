package com.bradania.desktop

import com.bradania.desktop.plugin.PluginHost

/** Passes the requests flag on to the plugin host. */
internal fun pluginRequestsSetter(host: PluginHost): (Boolean) -> Unit = host::setRequests
