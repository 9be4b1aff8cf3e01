/*
 * Dialogs and controls for starting paper-card generation. PaperCardStartDialog checks that
 * on-device AI is ready, counts existing cards off the main thread for the table link, and shows
 * the own-key cost note. It also offers the model download when the model is missing and embeds
 * the auto-generation toggle. PaperCardAutoToggle binds a switch to PaperCardAuto. Turning it on
 * with an own-key endpoint whose host is not approved opens a local approval dialog instead, and
 * only Allow records the approval, enables auto-generation and starts a tick.
 */
package com.bradania.desktop.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.translation.shared
import com.bradania.desktop.ui.TranslationModelSection
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.zotero.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyEndpoint
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.mendeley.ai.PaperCardAuto
import com.bradania.mendeley.translation.TranslationModelDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirmation dialog for starting to generate paper cards. */
@Composable
internal fun PaperCardStartDialog(
    papers: List<OpenPaper>,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
    table: PaperCardScopeTable? = null,
    onOpenTable: (PaperCardTableRequest) -> Unit = {},
) {
    // The status is read on each composition and not remembered, so a status change picked up on
    // recomposition updates the start button.
    val ready = DesktopOnDeviceAI.status() == OnDeviceAI.Status.READY

    // How many of the covered papers already have a card; counted off the main thread.
    val carded by produceState(0, table) {
        // With no table the count stays at its initial 0; a new table restarts the producer and
        // recounts.
        if (table != null) value = withContext(Dispatchers.IO) { table.count() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onDismiss(); onStart() }, enabled = ready && papers.isNotEmpty() && !PaperCardBatch.shared.running) {
                // Start needs the model ready, at least one paper, and no batch already running.
                // The click closes the dialog first and then calls onStart.
                Text(Strings.get("library.batch.action.ai"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.get("action.cancel")) } },
        title = { Text(Strings.get("library.batch.action.ai")) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // The icon's 2dp top padding keeps it level with the first line of the
                    // explanation text.
                    Icon(Icons.Outlined.AutoAwesome, null, Modifier.padding(top = 2.dp).size(16.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(Strings.get("ai.cards.explain"), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp))
                }
                // The per-item token figure passed for the own-key cost note.
                OwnKeyRunNote(perPaper = com.bradania.mendeley.ai.OwnKeyEstimate.CARD_TOKENS)
                // The count shown is the number of papers passed in, not the number of cards.
                Text(Strings.get("library.batch.count", papers.size), style = MaterialTheme.typography.bodyMedium)
                Text(
                    Strings.get("ai.cards.scopeFooter"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Progressive: show the "View cards" link for the current selection even at 0 cards.
                if (table != null) {
                    // Dismisses this dialog before opening the table so the two are never shown
                    // together.
                    PaperCardTableLink(count = carded, onClick = { onDismiss(); onOpenTable(table.request) })
                }
                // Offer the translation model download while the on-device model is missing.
                if (DesktopOnDeviceAI.status() == OnDeviceAI.Status.NEEDS_MODEL) {
                    // TranslationModelDownload.shared is passed, so every dialog that shows this
                    // section shows the same download.
                    TranslationModelSection(TranslationModelDownload.shared)
                }
                // The toggle returns without rendering when on-device AI is not offered, leaving
                // no gap in the column.
                PaperCardAutoToggle()
            }
        },
    )
}

/**
 * Switch for paper-card auto-generation, bound to [PaperCardAuto]; turning it on starts a tick.
 * For an own-key endpoint whose host is not yet approved, the approval is asked first.
 */
@Composable
fun PaperCardAutoToggle(
    auto: PaperCardAuto = DesktopPaperCardAuto.auto,
    settings: OwnKeySettings? = OwnKey.live,
) {
    // Only surface the toggle when on-device AI is offered at all.
    if (!DesktopOnDeviceAI.isOffered()) return

    // Holds the endpoint whose approval is being asked; null means no approval dialog is shown.
    var asking by remember { mutableStateOf<OwnKeyEndpoint?>(null) }
    // isEnabled is read on every recomposition; the switch below never keeps a local copy.
    val on = auto.isEnabled
    // This is null when there are no live settings or no ready endpoint, and then turning on never
    // asks for approval.
    val endpoint = settings?.readyEndpoint()
    // True only when auto-generation is already enabled but its own-key host lacks approval, such
    // as a setting enabled earlier and an endpoint configured later.
    val pending = on && endpoint != null && !auto.ownKeyApproved(endpoint.host)

    // toggle uses the endpoint from the current composition, so it always checks the host shown in
    // the footer.
    fun toggle(value: Boolean) {
        // Turning on with an unapproved own-key host only opens the approval dialog; the setting
        // stays off until Allow is pressed. Turning off never asks.
        if (value && endpoint != null && !auto.ownKeyApproved(endpoint.host)) {
            // Setting asking makes the dialog at the end of this function appear on the next
            // recomposition.
            asking = endpoint
            return
        }
        // Turning off passes false straight through, whether or not any host is approved.
        auto.setEnabled(value)
        // Only enabling triggers an immediate tick; disabling just stores the flag.
        if (value) DesktopPaperCardAuto.tick()
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Strings.get("ai.cards.auto.toggle"), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The switch shows auto.isEnabled, so while the approval dialog is open it stays off.
            Switch(checked = on, onCheckedChange = { toggle(it) })
        }
        // Enabled on an own-key endpoint that is not approved yet: offer to ask for the approval.
        if (pending && endpoint != null) {
            // Reopens the approval dialog for the current endpoint without changing the enabled
            // state.
            TextButton(onClick = { asking = endpoint }) {
                // The button names the provider whose host still needs approval.
                Text(Strings.get("ai.cards.auto.allowOwnKey", endpoint.providerName))
            }
        }
        Text(
            when {
                // The own-key footer shows only once the host is approved; the pending case falls
                // to its own message, and without a ready endpoint the device footer applies.
                endpoint != null && !pending -> Strings.get("ai.cards.auto.footer.ownKey", endpoint.displayName, "20")
                // This case is reached only when auto-generation is on and its endpoint's host is
                // not approved.
                pending -> Strings.get("ai.cards.auto.footer.ownKeyPending")
                else -> Strings.get("ai.cards.auto.footer.device")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Rendered after the column so the approval dialog appears only while a host is awaiting a
    // decision; Allow records the approval before enabling and ticking, so the next toggle skips
    // the prompt.
    asking?.let { ask ->
        AlertDialog(
            onDismissRequest = { asking = null },
            confirmButton = {
                TextButton(onClick = { auto.approveOwnKey(ask.host); auto.setEnabled(true); asking = null; DesktopPaperCardAuto.tick() }) {
                    // Allow runs in this order: record the host approval, enable, close the
                    // dialog, then tick. Cancel or an outside click only closes the dialog and
                    // leaves the setting as it was.
                    Text(Strings.get("action.allow"))
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text(Strings.get("action.cancel")) } },
            title = { Text(Strings.get("ai.cards.auto.confirm.title", ask.providerName)) },
            text = { Text(Strings.get("ai.cards.auto.confirm.body", "20")) },
        )
    }
}
