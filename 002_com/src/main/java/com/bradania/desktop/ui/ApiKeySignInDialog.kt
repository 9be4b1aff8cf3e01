/*
 * Shows the API-key sign-in as a dialog while AppSession holds an apiKeySignIn flow, and draws
 * nothing otherwise. The flow's busy, readOnly, problem and detail fields decide what the dialog
 * shows. The typed key is the only local state. Submitting passes the key to
 * session.signInWithApiKey. Leaving goes through finishApiKeySignIn or cancelApiKeySignIn,
 * depending on readOnly.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.session.AppSession
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ApiKeyFailure

/**
 * The API-key sign-in ([AppSession.apiKeySignIn]): a field for the key, its check in progress,
 * the failure reason, and the read-only notice of a key that cannot write. Nothing shows while
 * the flow is closed.
 */
@Composable
fun ApiKeySignInDialog(session: AppSession) {
    val flow = session.apiKeySignIn ?: return
    // Keyed on the flow, so a new sign-in flow starts with an empty field while the same flow
    // keeps the typed key across recompositions.
    var key by remember(flow) { mutableStateOf("") }
    // A finished read-only sign-in is left with Continue; anything else is left as cancelled.
    val leave = { if (flow.readOnly) session.finishApiKeySignIn() else session.cancelApiKeySignIn() }
    // Dismissing runs leave even while busy, unlike the Cancel button, which is disabled then.
    AlertDialog(
        onDismissRequest = leave,
        title = { Text(Strings.get("settings.accounts.apiKey")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A read-only result replaces the field with its notice, so no further key can be
                // sent from this flow.
                if (flow.readOnly) {
                    Text(Strings.get("signin.apiKey.readOnly"))
                } else {
                    OutlinedTextField(
                        key, { key = it }, Modifier.fillMaxWidth(),
                        enabled = !flow.busy, singleLine = true,
                        label = { Text(Strings.get("signin.apiKey.field")) },
                    )
                }
                if (flow.busy) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text(Strings.get("signin.apiKey.checking"), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A cancelled check is no failure to show.
                flow.problem?.takeIf { it != Analytics.FailureReason.CANCELLED }?.let {
                    // The problem is turned into a string key by ApiKeyFailure.message; the detail
                    // line shows only under a problem that is shown.
                    Text(Strings.get(ApiKeyFailure.message(it)), color = MaterialTheme.colorScheme.error)
                    flow.detail?.let { d ->
                        Text(d, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (flow.readOnly) {
                TextButton(onClick = { session.finishApiKeySignIn() }) { Text(Strings.get("signin.apiKey.continue")) }
            } else {
                // Submit needs a non-blank key, so a key of only spaces keeps it disabled; any
                // other key is passed exactly as typed, without trimming.
                TextButton(onClick = { session.signInWithApiKey(key) }, enabled = !flow.busy && key.isNotBlank()) {
                    Text(Strings.get("signin.apiKey.submit"))
                }
            }
        },
        dismissButton = {
            if (!flow.readOnly) {
                // The read-only state has no Cancel, leaving Continue as the only button.
                TextButton(onClick = { session.cancelApiKeySignIn() }, enabled = !flow.busy) {
                    Text(Strings.get("common.cancel"))
                }
            }
        },
    )
}
