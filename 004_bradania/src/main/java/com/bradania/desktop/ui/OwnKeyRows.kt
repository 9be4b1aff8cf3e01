/*
 * Draws the own-key AI engine setup as stateless Compose rows over an OwnKeySetupModel, together
 * with a consent dialog and a small footnote. Every field value, selection and button state is
 * read from the model, and every edit or click goes straight back to one of its methods, so the
 * model owns all state and these rows only redraw from it. The provider radio list always shows;
 * the rows under it depend on the chosen provider and on the model's test and ready-endpoint
 * state.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.MainlandAIConfig
import com.bradania.zotero.ai.OwnKeySetupModel

/** The small note under the engine picker. */
@Composable
internal fun OwnKeyFootnote(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Asks before the own-key engine is chosen or an endpoint is used. On the mainland the
 * config's terms address is shown with the question.
 */
@Composable
internal fun OwnKeyConsentDialog(config: MainlandAIConfig?, onProceed: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(Strings.get("ai.ownKey.consent.title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(Strings.get("ai.ownKey.consent.message"))
                // A null config or a null termsUrl just leaves this line out; nothing else in the
                // dialog depends on the config.
                config?.termsUrl?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(onClick = onProceed) { Text(Strings.get("ai.ownKey.consent.agree")) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(Strings.get("common.cancel")) } },
    )
}

/** The own-key setup: service, address, key and model, then test, fetch and use. */
@Composable
internal fun OwnKeyRows(form: OwnKeySetupModel) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (p in form.providers) {
            // Both the whole row and the radio call chooseProvider, so clicking the label selects
            // too; a row is checked when its id equals the model's providerId.
            Row(
                Modifier.fillMaxWidth().clickable { form.chooseProvider(p.id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = form.providerId == p.id, onClick = { form.chooseProvider(p.id) })
                Text(p.label, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // With no provider chosen only the radio list is drawn; the return leaves the Column
        // lambda, not the composable, so every row below is skipped.
        val provider = form.provider ?: return@Column
        // The address field appears only for providers that take a typed URL; its error outline
        // and its supporting text both follow urlInvalid, which the model decides.
        if (provider.takesTypedUrl) {
            OutlinedTextField(
                value = form.urlDraft,
                onValueChange = form::editUrl,
                label = { Text(Strings.get("ai.ownKey.url")) },
                isError = form.urlInvalid,
                supportingText = if (form.urlInvalid) ({ Text(Strings.get("ai.ownKey.url.invalid")) }) else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The key field is masked, and hasStoredKey only adds a placeholder saying a key is
        // stored; the field's text is always whatever keyDraft holds.
        if (provider.takesKey) {
            OutlinedTextField(
                value = form.keyDraft,
                onValueChange = form::editKey,
                label = { Text(Strings.get("ai.ownKey.key")) },
                placeholder = if (form.hasStoredKey) ({ Text(Strings.get("ai.ownKey.keyStored")) }) else null,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = form.modelDraft,
            onValueChange = form::editModel,
            label = { Text(Strings.get("ai.ownKey.model")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Each entry in modelChoices becomes a button that fills the model field through
        // chooseModel, so with no choices no buttons are drawn.
        for (model in form.modelChoices) {
            TextButton(onClick = { form.chooseModel(model) }) { Text(model) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Test waits for canTest and Fetch models is always enabled; the third button is Stop
            // for a ready endpoint, otherwise Use, which waits for complete.
            OutlinedButton(onClick = form::testConnection, enabled = form.canTest) { Text(Strings.get("ai.ownKey.test")) }
            OutlinedButton(onClick = form::fetchModels) { Text(Strings.get("ai.ownKey.fetchModels")) }
            // readyEndpoint is read once into a local, so the Stop lambda gets the same non-null
            // value this composition checked.
            val ready = form.readyEndpoint
            if (ready != null) {
                OutlinedButton(onClick = { form.stop(ready) }) { Text(Strings.get("ai.ownKey.stop")) }
            } else {
                OutlinedButton(onClick = form::use, enabled = form.complete) { Text(Strings.get("ai.ownKey.use")) }
            }
        }
        // The status line mirrors the model's test state: nothing while idle, a note while
        // running, the success text as given, and a failure turned into user text by
        // OwnKeyMessages in the error color.
        when (val test = form.test) {
            OwnKeySetupModel.Test.Idle -> Unit
            OwnKeySetupModel.Test.Running -> Text(Strings.get("ai.ownKey.testing"), style = MaterialTheme.typography.bodySmall)
            is OwnKeySetupModel.Test.Succeeded -> Text(test.text, style = MaterialTheme.typography.bodySmall)
            is OwnKeySetupModel.Test.Failed ->
                Text(OwnKeyMessages.text(test.problem), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }
}
