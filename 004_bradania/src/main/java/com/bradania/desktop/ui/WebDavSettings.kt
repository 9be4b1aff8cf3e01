/*
 * Builds the attachment-sync settings UI for the active account: a Zotero-or-WebDAV mode choice
 * and, for WebDAV, the server address, the credentials and a connection check. Each piece of state
 * lives in one WebDavForm per account id. The composables read its properties (mode, url, status,
 * settings) and send every edit and action back through its methods. WebDavSettings controls the
 * form's lifetime, creating it for the current account and stopping it when it is replaced or
 * leaves the screen. The form's status decides what appears in the verify row, the notices and the
 * create-folder dialog.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.zotero.AccountStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The attachment-sync rows for the active account: Zotero's own storage or a WebDAV server. */
@Composable
fun WebDavSettings() {
    // With no active account the composable returns at once and renders nothing.
    val acct = AccountStore.activeId ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the account id, so switching accounts builds a fresh form for the new id. The
    // coroutine scope is kept for the composable's whole lifetime and is shared by every form it
    // creates.
    val form = remember(acct) { WebDavForm(DesktopPlatform.context, acct, scope) }
    // Keyed on the form, so onDispose calls stop both when the settings leave composition and when
    // an account switch replaces the form, which stops the outgoing instance.
    DisposableEffect(form) { onDispose { form.stop() } }
    WebDavSection(form)
}

/**
 * The file-sync mode picker and, in WebDAV mode, the server fields, the verify row and the
 * related notices.
 */
@Composable
fun WebDavSection(form: WebDavForm) {
    SectionTitle(Strings.get("webdav.section"))
    // Passes the current mode and form::chooseMode as the selection callback, so the picker shows
    // whatever the form holds.
    ChoiceRow(
        Strings.get("webdav.mode"),
        null,
        listOf(
            FileSyncMode.ZOTERO to Strings.get("webdav.mode.zotero"),
            FileSyncMode.WEBDAV to Strings.get("webdav.mode.webdav"),
        ),
        form.mode, form::chooseMode,
    )
    WebDavFootnote(Strings.get("webdav.mode.footer"))
    // The rest applies only to WebDAV mode. In Zotero mode the section ends after the footnote, so
    // the create-folder dialog is not composed either.
    if (form.mode != FileSyncMode.WEBDAV) return

    WebDavServerFields(form)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Enablement comes from form.canVerify, which keeps the button off whenever the form says
        // a check cannot run.
        OutlinedButton(onClick = form::verify, enabled = form.canVerify) {
            Text(Strings.get("webdav.verify"))
        }
        // weight(1f) gives the status text the row width left over after the button.
        VerifiedLine(form, Modifier.weight(1f))
    }
    WebDavStatusMessage(form)
    WebDavFootnote(Strings.get("webdav.privacy"))
    // Renders only while the status is AskCreate and contributes nothing otherwise.
    WebDavCreateFolderPrompt(form)
}

/** The server address (scheme picker + `://`, host/path + `/zotero/`), username, and password. */
@Composable
fun WebDavServerFields(form: WebDavForm) {
    ServerAddressRow(form)

    OutlinedTextField(value = form.username, onValueChange = form::editUsername,
        label = { Text(Strings.get("webdav.username")) }, singleLine = true,
        modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = form.password, onValueChange = form::editPassword,
        label = { Text(Strings.get("webdav.password")) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        supportingText = if (form.hasStoredPassword && form.password.isEmpty()) {
            { Text(Strings.get("webdav.passwordStored")) }
        } else null,
        modifier = Modifier.fillMaxWidth())
    if (form.passwordMissing) WebDavNote(Strings.get("webdav.password.missing"), error = true)
}

/** The "create this folder?" question raised on verifying a server that does not exist yet. */
@Composable
fun WebDavCreateFolderPrompt(form: WebDavForm) {
    (form.status as? WebDavForm.Status.AskCreate)?.let { ask ->
        AlertDialog(
            onDismissRequest = form::dismissQuestion,
            confirmButton = { TextButton(onClick = form::createDirectory) { Text(Strings.get("common.createFolder")) } },
            dismissButton = { TextButton(onClick = form::dismissQuestion) { Text(Strings.get("action.cancel")) } },
            text = { Text(Strings.get("webdav.createDir", ask.folder)) },
        )
    }
}

/** The server address as `scheme + :// + hostAndPath + /zotero/`, with a scheme picker. */
@Composable
private fun ServerAddressRow(form: WebDavForm) {
    // Menu visibility is local UI state, not part of the form, so it resets whenever this row
    // leaves composition.
    var schemeOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The Box lets the DropdownMenu anchor to the scheme button so the menu opens at the
        // button's top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { schemeOpen = true }) {
                Text(form.scheme.wire)
                Icon(Icons.Outlined.ArrowDropDown, null, Modifier.padding(start = 2.dp).size(18.dp))
            }
            DropdownMenu(schemeOpen, { schemeOpen = false }) {
                // Lists every Scheme entry by its wire text. A pick closes the menu first and then
                // hands the scheme to form.editScheme.
                ServerUrl.Scheme.entries.forEach { scheme ->
                    DropdownMenuItem(text = { Text(scheme.wire) }, onClick = {
                        schemeOpen = false; form.editScheme(scheme)
                    })
                }
            }
        }
        // The fixed "://" and "/zotero/" texts frame the field, so the user types only host and
        // path while the form holds the scheme separately.
        Text("://", style = MaterialTheme.typography.bodyLarge)
        OutlinedTextField(value = form.url, onValueChange = form::editUrl,
            label = { Text(Strings.get("webdav.url")) }, singleLine = true,
            isError = form.addressProblem != null,
            modifier = Modifier.weight(1f))
        Text("/zotero/", style = MaterialTheme.typography.bodyLarge)
    }
    // Each named problem shows an error-toned footnote, and the field is already in error state
    // because addressProblem is non-null. Any other value, null included, shows the neutral hint.
    when (form.addressProblem) {
        ServerUrl.Parse.CleartextRefused ->
            WebDavFootnote(Strings.get("webdav.httpRefused"), error = true)
        ServerUrl.Parse.Invalid ->
            WebDavFootnote(Strings.get("webdav.invalidUrl"), error = true)
        else -> WebDavFootnote(Strings.get("webdav.url.hint"))
    }
    // The cleartext warning is checked separately from addressProblem, so it can appear together
    // with any footnote above.
    if (form.cleartext) WebDavNote(Strings.get("webdav.httpWarning"))
}

/** The verification state beside the verify button: in progress, verified, or not yet verified. */
@Composable
private fun VerifiedLine(form: WebDavForm, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Checking is tested first, so a check in progress hides an earlier verified mark until it
        // finishes.
        if (form.status is WebDavForm.Status.Checking) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(Strings.get("webdav.verifying"), style = MaterialTheme.typography.bodyMedium)
        } else if (form.settings.verified) {
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(18.dp),
                MaterialTheme.colorScheme.primary)
            // With a verifiedAt timestamp the text includes the formatted date; without one it
            // falls back to the plain verified label.
            Text(form.settings.verifiedAt?.let { Strings.get("webdav.verified.on", verifiedDate(it)) }
                ?: Strings.get("webdav.verified"), style = MaterialTheme.typography.bodyMedium)
        } else if (form.settings.hasServer) {
            // Shown only for a configured server that is not verified. With no server the row
            // stays empty apart from the button.
            Text(Strings.get("webdav.notVerified"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The part of the last connection test worth showing. */
@Composable
fun WebDavStatusMessage(form: WebDavForm) {
    // A Passed status shows a note only when it carries a warning. Failed prefers the result, then
    // the error, then a generic message. Checking and AskCreate fall to the empty branch because
    // the verify row and the dialog show them.
    when (val status = form.status) {
        is WebDavForm.Status.Passed ->
            if (status.warning) WebDavNote(Strings.get("webdav.check.missingAfterUpload"))
        is WebDavForm.Status.Failed -> WebDavNote(
            status.result?.let { WebDavWords.of(it, form.settings.server) }
                ?: status.error?.let { WebDavWords.of(it, form.settings.server) }
                ?: Strings.get("webdav.error.other"),
            error = true,
        )
        WebDavForm.Status.Incomplete -> WebDavNote(Strings.get("webdav.incomplete"), error = true)
        else -> {}
    }
}

/**
 * Converts epoch milliseconds to a medium localized date in the system time zone and the default
 * locale. For example, 0 gives January 1, 1970 in UTC but December 31, 1969 in any zone west of
 * UTC.
 */
fun verifiedDate(millis: Long): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/** A caption line under a control: muted by default, error-toned for a consequence. */
@Composable
fun WebDavFootnote(text: String, error: Boolean = false) {
    // The error tone marks a consequence; otherwise the muted onSurfaceVariant colour keeps the
    // caption secondary.
    Text(text, color = if (error) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** A standalone notice: a framed block the eye catches, in error or plain tone. */
@Composable
fun WebDavNote(text: String, error: Boolean = false) {
    // A half-transparent surfaceVariant frame sets the notice apart, while only the text colour
    // shows whether it is an error.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Text(text, Modifier.padding(12.dp),
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall)
    }
}
