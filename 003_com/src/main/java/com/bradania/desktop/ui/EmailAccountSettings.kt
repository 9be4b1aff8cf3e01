/*
 * Shows the signed-in email account with sign-out and delete actions, and draws nothing when
 * BradaniaAccount has no session. Both actions go through the local run helper, which sets busy,
 * launches the suspend call in the composition's scope and clears busy when the call ends. While
 * busy, the section's buttons are disabled. Delete first opens a confirmation dialog naming the
 * address, and only its confirm button starts the deletion.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.billing.BradaniaAccount
import com.bradania.mendeley.billing.EmailSignIn
import kotlinx.coroutines.launch

/**
 * The signed-in email account: its address, sign-out, and deleting the account after a
 * confirmation.
 */
@Composable
fun EmailAccountSettings() {
    val session = BradaniaAccount.session ?: return
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // runCatching swallows any failure from the action, and finally clears busy even if the
    // coroutine is cancelled, for example when this section leaves composition.
    fun run(block: suspend () -> Unit) {
        busy = true
        scope.launch { try { runCatching { block() } } finally { busy = false } }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(Strings.get("settings.emailAccount.title"), style = MaterialTheme.typography.titleSmall)
        Text(session.email, style = MaterialTheme.typography.bodyMedium)
        // A deletion the server did not confirm leaves the account here with its problem set.
        EmailSignIn.accountProblem?.let {
            // The problem's enum name, lowercased, selects its message key under
            // emailSignIn.problem.
            Text(Strings.get("emailSignIn.problem." + it.name.lowercase()), color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { run { emailAccountSettingsSignOut() } }, enabled = !busy) {
                Text(Strings.get("settings.accounts.signOut"))
            }
            TextButton(onClick = { confirmDelete = true }, enabled = !busy) {
                Text(Strings.get("settings.emailAccount.delete"))
            }
        }
    }
    // Confirm hides the dialog before the deletion starts, so a single confirmation launches a
    // single deletion.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(Strings.get("settings.emailAccount.delete")) },
            text = { Text(Strings.get("settings.emailAccount.delete.confirm", session.email)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; run { emailAccountSettingsDelete() } }) {
                    Text(Strings.get("action.delete"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(Strings.get("common.cancel")) }
            },
        )
    }
}
