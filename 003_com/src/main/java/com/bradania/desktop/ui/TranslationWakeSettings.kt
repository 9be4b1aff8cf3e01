/*
 * Renders the wake-helper settings: a switch bound to PluginHost, then, while it is on, either a
 * pairing flow or a view of the saved target. Which branch appears is read from PluginHost on each
 * composition, so it follows the host's current state. The pairing flow keeps its discovery
 * results, chosen target, typed code, busy flag and error in remembered state. It refreshes
 * discovery on the IO dispatcher in a loop and runs pairing in a coroutine scope tied to the
 * composable.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.plugin.HostPlan
import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.WakeHelper

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The delay starts only after a browse returns, so the gap between rounds is this value plus
 * however long browsing takes.
 */
private const val BROWSE_INTERVAL_MS = 8_000L

/**
 * Switch for the wake helper. While it is on, shows either the pairing step or the saved
 * wake target.
 */
@Composable
fun TranslationWakeSection() {
    val on = PluginHost.wakeOn
    HostSwitchRow(
        title = Strings.get("settings.wake.switch"),
        detail = Strings.get(
            if (rememberStaysInTray()) "settings.wake.detail" else "settings.wake.detail.noTray",
        ),
        checked = on,
        canChange = true,
        onChange = PluginHost::setWakeHelper,
    )
    // Returning here removes WakePairing from composition, which cancels its browse loop and drops
    // any typed code or selection.
    if (!on) return
    // Only the REMOTE_STOP hold adds a note; other hold values show nothing extra.
    if (PluginHost.plan.wakeHeld == HostPlan.Held.REMOTE_STOP) {
        HostNote(Strings.get("settings.remote_off"))
    }

    val saved = PluginHost.wake.saved
    // No saved target means pairing is needed. Once one is saved, the next composition switches to
    // the watching view.
    if (saved == null) {
        WakePairing()
    } else {
        WakeWatching(saved)
    }
}

/** Shows the saved wake target and a button to forget it. */
@Composable
private fun WakeWatching(saved: WakeHelper.Saved) {
    // A card name that is null or blank falls back to the service name, so a name of "  " shows
    // the serviceName instead.
    val name = saved.card?.name?.takeIf { it.isNotBlank() } ?: saved.target.serviceName
    HostNote(Strings.get("settings.wake.watching", name))
    // A value of zero or less is treated as never having woken, and the line is hidden.
    if (saved.lastWokeAt > 0L) {
        HostNote(Strings.get("settings.wake.lastWoke", formatMoment(saved.lastWokeAt)))
    }
    TextButton(onClick = PluginHost::forgetWakeTarget) {
        Text(Strings.get("settings.wake.change"))
    }
}

/**
 * Lists the wake targets found on the network and pairs the chosen one with a six-digit code.
 */
@Composable
private fun WakePairing() {
    HostNote(Strings.get("settings.wake.pick"))

    // Null means the first browse has not returned yet, which keeps "searching" apart from an
    // empty result.
    val found = remember { mutableStateOf<List<WakeHelper.Found>?>(null) }
    val chosen = remember { mutableStateOf<WakeHelper.Found?>(null) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Browses again every BROWSE_INTERVAL_MS while this section is shown; leaving it cancels the loop.
    LaunchedEffect(Unit) {
        while (true) {
            found.value = withContext(Dispatchers.IO) { browseWakeTargets() }
            delay(BROWSE_INTERVAL_MS)
        }
    }

    val list = found.value
    when {
        list == null -> HostNote(Strings.get("settings.wake.searching"))
        list.isEmpty() -> HostNote(Strings.get("settings.wake.none"))
        else -> for (pc in list) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = chosen.value == pc,
                    onClick = { chosen.value = pc },
                )
                Text(pc.serviceName, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // The code field and button stay hidden until a target is picked.
    val target = chosen.value ?: return
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
            modifier = Modifier.width(200.dp),
            label = { Text(Strings.get("settings.wake.code")) },
            singleLine = true,
        )
        // Setting busy before launching disables the button at once, which blocks a second tap.
        // pairWakeTarget receives the state holders themselves so it can update them.
        Button(
            onClick = {
                busy.value = true
                error.value = null
                scope.launch { pairWakeTarget(target, code, busy, error) }
            },
            enabled = !busy.value && code.value.length == 6,
        ) {
            Text(Strings.get("settings.wake.pair"))
        }
    }
    error.value?.let { HostNote(it, MaterialTheme.colorScheme.error) }
}

/**
 * Formats an epoch-millisecond value with a medium date and short time, in the app's locale and
 * the system time zone.
 */
fun formatMoment(millis: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Strings.locale)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(millis))

/** Whether closing the window leaves the app running in the system tray, where it can still answer. */
@Composable
private fun rememberStaysInTray(): Boolean = remember { androidx.compose.ui.window.isTraySupported }
