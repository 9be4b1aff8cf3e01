/*
 * Renders the WebDAV server settings section, backed by a WebDavForm that holds the edited values
 * and the check status. The parameterless entry point builds a form from the stored settings of
 * the active account's profile, or the anonymous profile, and hands it to the overload that draws
 * the fields. Every edit goes back through the form's edit methods. The check button runs the
 * form's test in a coroutine tied to this composition, and the status line below the buttons is
 * redrawn from form.status on each recomposition.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavSettings
import kotlinx.coroutines.launch

@Composable
fun WebDavServerSettings() {
    val profileId = AccountStore.activeIdOrAnonymous
    // The form is remembered with profileId as its key, so switching accounts throws away unsaved
    // edits and builds a new form from that profile's settings. Without the key, the previous
    // profile's values would stay on screen.
    val form = remember(profileId) { WebDavForm(WebDavSettings.forAccount(DesktopPlatform.context, profileId)) }
    WebDavServerSettings(form)
}

@Composable
fun WebDavServerSettings(form: WebDavForm) {
    val scope = rememberCoroutineScope()
    // Password visibility lives only in this composable and not in the form, so it goes back to
    // hidden whenever the section leaves the composition.
    var showPassword by remember { mutableStateOf(false) }

    SectionTitle(Strings.get("webdav.section"))
    WebDavFootnote(Strings.get("webdav.footer"))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.width(150.dp)) {
            // There is one segment per Scheme entry, in declaration order. itemShape(index, size)
            // shapes a segment by its position, so index and size must both come from the same
            // entries list.
            ServerUrl.Scheme.entries.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = form.scheme == option,
                    onClick = { form.editScheme(option) },
                    shape = SegmentedButtonDefaults.itemShape(index, ServerUrl.Scheme.entries.size),
                ) {
                    // Keeps each scheme label on one line inside the fixed 150 dp selector.
                    Text(option.wire, maxLines = 1)
                }
            }
        }
        // weight(1f) gives the URL field the width left over after the 150 dp scheme selector and
        // the 8 dp gap.
        OutlinedTextField(
            value = form.url,
            onValueChange = form::editUrl,
            modifier = Modifier.weight(1f),
            label = { Text(Strings.get("webdav.url")) },
            singleLine = true,
        )
    }
    WebDavFootnote(Strings.get("webdav.url.hint"))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = form.username,
            onValueChange = form::editUsername,
            modifier = Modifier.weight(1f),
            label = { Text(Strings.get("webdav.username")) },
            singleLine = true,
        )
        // The visual transformation only masks what is drawn; form.password receives and holds the
        // typed text unchanged.
        OutlinedTextField(
            value = form.password,
            onValueChange = form::editPassword,
            modifier = Modifier.weight(1f),
            label = { Text(Strings.get("webdav.password")) },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    Icon(
                        if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = Strings.get(if (showPassword) "webdav.password.hide" else "webdav.password.show"),
                    )
                }
            },
            // Hint shown while an already stored password is kept
            supportingText = if (form.keepsStoredPassword) {
                { Text(Strings.get("webdav.password.stored")) }
            } else null,
            singleLine = true,
        )
    }
    // The cleartext warning uses the error colour and appears only while form.cleartext is true.
    if (form.cleartext) {
        WebDavFootnote(Strings.get("webdav.httpWarning"), error = true)
    }
    WebDavFootnote(Strings.get("webdav.privacy"))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The scope comes from rememberCoroutineScope, so a test still running is cancelled if
        // this section leaves the composition. The button is disabled while form.checking is true.
        OutlinedButton(
            onClick = { scope.launch { form.test() } },
            enabled = !form.checking,
        ) { Text(Strings.get("webdav.check")) }
        // Remove is offered only for a configured server, and like the check button it is disabled
        // during a check.
        if (form.configured) {
            TextButton(onClick = form::remove, enabled = !form.checking) {
                Text(Strings.get("webdav.remove"))
            }
        }
    }

    // Binds status once so that the is-branches can read each case's own properties, such as
    // justTested, parse, failure and server.
    when (val status = form.status) {
        WebDavForm.Status.None -> Unit
        WebDavForm.Status.Checking -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.width(16.dp), strokeWidth = 2.dp)
            Text(Strings.get("webdav.verifying"), style = MaterialTheme.typography.bodyMedium)
        }
        is WebDavForm.Status.Passed -> {
            // justTested picks the more detailed success text, for example right after a check has
            // run here.
            val s = Strings.get(if (status.justTested) "webdav.verified.detail" else "webdav.verified")
            Text(
                s, modifier = Modifier.widthIn(max = 620.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        is WebDavForm.Status.Refused -> WebDavFootnote(WebDavWords.of(status.parse), error = true)
        is WebDavForm.Status.Failed -> WebDavFootnote(
            WebDavWords.of(status.failure, status.server),
            error = true,
        )
    }

}

@Composable
private fun WebDavFootnote(text: String, error: Boolean = false) {
    Text(
        text,
        modifier = Modifier.widthIn(max = 620.dp),
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
