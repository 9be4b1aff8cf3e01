package com.bradania.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.plugin.HostPlan
import com.bradania.desktop.plugin.HostPrefs
import com.bradania.desktop.plugin.PluginHost

import kotlinx.coroutines.delay

@Composable
fun TranslationRequestsSection() {
    // With no resident host the whole section is left out.
    val host = PluginHost.resident ?: return
    val readiness = PluginHost.readiness
    val on = PluginHost.requestsOn

    // The switch can always be turned off, but can be turned on only once readiness is READY.
    HostSwitchRow(
        title = Strings.get("settings.jobs.switch"),
        detail = Strings.get("settings.jobs.detail"),
        checked = on,
        canChange = on || readiness == HostPlan.Readiness.READY,
    ) { PluginHost.setRequests(it) }

    HostNote(
        Strings.get(
            if (androidx.compose.runtime.remember { androidx.compose.ui.window.isTraySupported })
                "settings.jobs.server"
            else
                "settings.jobs.server.noTray"
        )
    )

    // While switched off, say what is still missing before it can be turned on.
    if (!on) {
        HostReadinessNote(readiness)
    }

    // Explain why requests are being held back, if they are.
    val held = PluginHost.plan.requestsHeld
    if (held != null) HostHeldNote(held, readiness)

    // What the host has actually been doing, polled from the stored last-served time.
    if (on && PluginHost.plan.resident) {
        // Seeded from prefs so the first frame already shows a value.
        var lastServed by remember { mutableStateOf(HostPrefs.lastRequestServedAt) }
        // Runs only while this branch is composed and is cancelled once requests go off or the
        // host stops being resident; it rereads the stored time every five seconds.
        LaunchedEffect(Unit) {
            while (true) {
                lastServed = HostPrefs.lastRequestServedAt
                delay(5_000)
            }
        }
        // Unknown waiting reasons fall through to the backlog note, which stays hidden when the
        // backlog is zero.
        val status = host.status
        // A known waiting reason takes the place of the backlog note.
        when (status.waiting) {
            "signed_out" -> HostNote(Strings.get("settings.jobs.status.signed_out"))
            "unsupported" -> HostNote(Strings.get("settings.pairing.too_slow"))
            "no_consent" -> HostNote(Strings.get("settings.jobs.status.consent"))
            "on_battery" -> HostNote(Strings.get("settings.jobs.status.battery"))
            "unmeasured" -> HostNote(Strings.get("settings.pairing.needs_speed"))
            "storage_full" -> HostNote(Strings.get("settings.translation.share.storage_full"))
            "no_model" -> HostNote(Strings.get("settings.pairing.needs_model"))
            else -> if (status.backlog > 0) HostNote(Strings.get("settings.jobs.status.backlog", status.backlog))
        }
        // A stored time of zero or less counts as never served.
        HostNote(
            if (lastServed > 0) Strings.get("settings.jobs.status.last", com.bradania.desktop.ui.formatMoment(lastServed))
            else Strings.get("settings.jobs.status.none"),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // How the host wakes up for requests; Linux gets its own wording.
    HostNote(Strings.get(
        if (DesktopPlatform.os ==
            DesktopPlatform.Os.LINUX) "settings.jobs.wake.linux"
        else "settings.jobs.wake"
    ))
}
