package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeySettings

/**
 * The Desktop AI engine block: the engine selector plus the own-key
 * setup rows for the chosen engine.
 *
 * Renders nothing when [settings] / [OwnKey.live] is null or the feature
 * is not offered.
 */
@Composable
fun AISettings(settings: OwnKeySettings? = OwnKey.live) {
    // Bail out before any remember call, so the hidden case adds no state to the composition.
    if (settings == null || !settings.isOffered) return
    val scope = rememberCoroutineScope()
    // Keyed on settings so a new settings object gets a fresh form; the form keeps the composition
    // scope for its own async work.
    val form = remember(settings) { OwnKeyForm(settings, scope) }
    // Releases the form when it leaves composition or is replaced after settings change, so an old
    // form is not left running.
    DisposableEffect(form) { onDispose { form.onDispose() } }

    // The engine radio comes first; the own-key rows follow it when that
    // engine is chosen.
    AIEngineSection(form)

    // The one-time China-mainland confirmation.
    if (form.warning != null) {
        // Shown only while the form holds a warning; agreeing or dismissing goes back through the
        // form, which owns that state.
        OwnKeyConsentDialog(form.mainlandConfig, form::agree, form::dismissWarning)
    }
}

/**
 * Clickable row that opens the dedicated AI settings page. Displays the
 * resolved engine name so the user gets immediate feedback without
 * opening the page. Renders nothing when the feature is not offered.
 */
@Composable
fun AISettingsLinkRow(onOpen: () -> Unit, settings: OwnKeySettings? = OwnKey.live) {
    if (settings == null || !settings.isOffered) return
    // Labels follow the resolved active engine, not the stored choice, so the row shows what will
    // actually be used.
    val effective = if (settings.activeEngine() == AIEngine.OWN_KEY)
        Strings.get("ai.engine.ownKey") else Strings.get("ai.engine.thisDevice")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(Strings.get("ai.engine.header"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(effective,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun AIEngineSection(form: OwnKeyForm) {
    // This-device is listed first; the own-key setup rows (OwnKeyRows)
    // follow below when that engine is chosen.
    SectionTitle(Strings.get("ai.engine.header"))
    Column(modifier = Modifier.fillMaxWidth()) {
        // List order sets the on-screen order: this-device comes first, then own-key.
        listOf(
            AIEngine.THIS_DEVICE to "ai.engine.thisDevice",
            AIEngine.OWN_KEY to "ai.engine.ownKey",
        ).forEach { (engine, key) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { form.chooseEngine(engine) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio and its whole row both route through chooseEngine, so a tap on either
                // one selects the engine the same way.
                RadioButton(selected = form.engine == engine, onClick = { form.chooseEngine(engine) })
                Text(Strings.get(key), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
    // The footnote depends on whether the on-device engine can actually
    // run here, not only on the engine choice.
    OwnKeyFootnote(Strings.get(engineFooterKey(form.engine, DesktopOnDeviceAI.runsHere())))
    // Own-key setup rows are built only while that engine is selected; switching away drops them
    // from the composition.
    if (form.engine == AIEngine.OWN_KEY) {
        OwnKeyRows(form)
    }
}

/**
 * The footnote key under the engine picker: the own-key note, the
 * on-device note, or a note that the on-device engine cannot run here.
 */
internal fun engineFooterKey(engine: AIEngine, runsHere: Boolean): String =
    when {
        // Own-key is checked first, so its footnote shows even when the on-device engine cannot
        // run here; the capability check only matters for the this-device choice.
        engine == AIEngine.OWN_KEY -> "ai.engine.footer.ownKey"
        (!runsHere) -> "ai.engine.footer.incapable"
        else -> "ai.engine.footer.device"
    }
