/*
 * Shows a dialog that collects WebDAV server details into a form object, verifies them through it,
 * and hands control back once verification succeeds. The form is created once per user id and
 * holds the status, which drives the progress row, the button states and the completion effect.
 * The verify button starts the check, the effect reacts to the resulting status and fires
 * onVerified, and a separate prompt composable reads the same form.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform

/**
 * The quick WebDAV setup dialog. It verifies the connection and, only once verified, lets the
 * caller continue through [onVerified]. [reason] picks the title, intro and verify-button text.
 */
@Composable
fun WebDavQuickSetupDialog(
    userId: String,
    onVerified: () -> Unit,
    onDismiss: () -> Unit,
    reason: WebDavQuickSetupReason = WebDavQuickSetupReason.PAPER,
) {
    val scope = rememberCoroutineScope()
    // Keyed on userId, so a different user gets a fresh form and none of the earlier input or
    // status. The scope handed to the form is cancelled when the dialog leaves composition.
    val form = remember(userId) { WebDavForm(DesktopPlatform.context, userId, scope) }

    // Continue only once a verification succeeded. Keyed on the status itself, the effect
    // re-runs on every status change.
    LaunchedEffect(form.status) {
        if (form.useIfVerified()) onVerified()
    }

    // One flag derived from the status gates the dismiss lambda, the cancel button and the
    // progress row, so all three switch together.
    val checking = form.status is WebDavForm.Status.Checking
    // The reason maps to three string keys, in order: title, intro and verify label. For example,
    // LIBRARY yields the title key "webdav.setUp.library.title" and the button key
    // "webdav.verify".
    val copy = when (reason) {
        WebDavQuickSetupReason.PAPER -> Triple(
            "webdav.setUp",
            "webdav.setUp.intro",
            "webdav.setUp.verifyAndOpen",
        )
        WebDavQuickSetupReason.LIBRARY -> Triple(
            "webdav.setUp.library.title",
            "webdav.setUp.library.body",
            "webdav.verify",
        )
    }

    // An in-flight verification ignores dismissal, like the dialog's buttons do.
    val dismiss = remember(checking, onDismiss) { { if (!checking) onDismiss() } }

    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(Strings.get(copy.first)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(Strings.get(copy.second), style = MaterialTheme.typography.bodyMedium)
                WebDavServerFields(form)
                // While a check runs, the spinner row takes the place of the status message, so a
                // message from an earlier attempt is hidden.
                if (checking) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(
                            Strings.get("webdav.verifying"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    WebDavStatusMessage(form)
                }
                WebDavFootnote(Strings.get("webdav.privacy"))
            }
        },
        confirmButton = {
            val verify = remember(form) { form::verify }
            TextButton(
                onClick = verify,
                enabled = form.canVerify,
            ) { Text(Strings.get(copy.third)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !checking) {
                Text(Strings.get("common.cancel"))
            }
        },
    )

    // Placed outside the AlertDialog as a sibling, fed the same form instance.
    WebDavCreateFolderPrompt(form)
}
