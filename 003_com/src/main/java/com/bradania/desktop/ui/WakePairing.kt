package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.WakeHelper

/**
 * The wake-target pairing transaction: pairs with the entered code,
 * clears the busy flag and reports the outcome as an error message.
 */
internal suspend fun pairWakeTarget(
    found: WakeHelper.Found,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val result = PluginHost.pairWakeTarget(found, code.value)
    // Cleared for every outcome, so the dialog never stays busy.
    busy.value = false
    error.value = when (result) {
        // Success clears any earlier error.
        WakeHelper.Paired.OK -> null
        WakeHelper.Paired.CODE -> Strings["settings.wake.error.code"]
        WakeHelper.Paired.NETWORK -> Strings["settings.wake.error.network"]
    }
}
