package com.bradania.desktop.ui

import com.bradania.desktop.plugin.WakeHelper

/**
 * Browses for wake targets for the pairing dialog, using the default
 * browse settings.
 */
internal fun browseWakeTargets() = WakeHelper.browse()
