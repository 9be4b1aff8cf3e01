/*
 * Turns the host's readiness and hold states into one short localized note each, shown through
 * HostNote. States that need no note render nothing.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.Composable

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.plugin.HostPlan

/** What is still missing before the host can take translation requests; nothing once ready. */
@Composable
fun HostReadinessNote(readiness: HostPlan.Readiness) {
    // READY returns from the composable before any note is shown. The when has no else branch, so
    // a new Readiness value fails to compile until it is given a key here.
    val key = when (readiness) {
        HostPlan.Readiness.READY -> return
        HostPlan.Readiness.NO_MODEL -> "settings.pairing.needs_model"
        HostPlan.Readiness.NOT_MEASURED -> "settings.pairing.needs_speed"
        HostPlan.Readiness.TOO_SLOW -> "settings.pairing.too_slow"
    }
    HostNote(Strings.get(key))
}

/** Why requests are held back although they are switched on. */
@Composable
fun HostHeldNote(held: HostPlan.Held, readiness: HostPlan.Readiness) {
    when (held) {
        // Held for readiness: say what is missing.
        HostPlan.Held.READINESS -> HostReadinessNote(readiness)
        // A remote stop gets its own fixed message, whatever the readiness.
        HostPlan.Held.REMOTE_STOP -> HostNote(Strings.get("settings.remote_off"))
        // The section is only shown with a resident host, and pairing concerns waking only.
        HostPlan.Held.NO_RESIDENT, HostPlan.Held.NOT_PAIRED -> Unit
    }
}
