package com.bradania.desktop.paperadd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.SmartView
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument
import com.bradania.mendeley.paperadd.ScoutAddController
import com.bradania.mendeley.paperadd.ScoutAddInbox
import com.bradania.mendeley.paperadd.ScoutAddModel
import com.bradania.mendeley.paperadd.ScoutLiveAddApi
import com.bradania.mendeley.ui.AppPrefs

/**
 * The paper-confirmation dialog and the signed-out notice for incoming add requests. Drives the
 * shared [ScoutAddController]: resolves the paper, confirms, then adds it to the library.
 */
@Composable
fun ScoutAddDialogs(
 library: DesktopLibrary?,
 ready: Boolean,
 open: (RemoteDocument) -> Unit,
 ) {
 // Compose cancels this scope when ScoutAddDialogs leaves composition, so work the controller
 // launches on it does not outlive the dialogs.
 val scope = rememberCoroutineScope()
 val context = DesktopPlatform.context
 // The controller is rebuilt only when the library instance changes. Its lambdas read
 // AccountStore.activeId on every call, so a change of account takes effect without a new
 // controller.
 val controller = remember(library) {
 ScoutAddController(
 scope = scope,
 signedIn = { AccountStore.activeId != null && MendeleyClient(context, AccountStore.activeId).isSignedIn },
 api = { ScoutLiveAddApi(MendeleyClient(context, AccountStore.activeId)) },
 local = { library?.personalDocuments() ?: emptyList() },
 networkLookup = { AppPrefs.renameNetworkLookup },
 open = open,
 added = { row ->
 // Fold the freshly created document into the personal library; skipped for a group library
 // or when there is no library.
 if (library != null && library.group == null) {
 // The row is adopted before the view switch, so it is already part of the library when the
 // recently added view is selected.
 library.adoptCreated(listOf(row))
 library.selectView(SmartView.RECENTLY_ADDED)
 }
 },
 )
 }

 // Deliver a pending hand-off once the library is ready; the inbox holds it until it is taken here.
 val pending = ScoutAddInbox.pending
 // The effect reruns whenever pending, ready or controller changes. A request that arrives before
 // the library is ready stays in the inbox and is delivered on the first run where ready is true.
 // If take() returns null, nothing is handled.
 LaunchedEffect(pending, ready, controller) {
 if (pending != null && ready) ScoutAddInbox.take()?.let { controller.handle(it) }
 }

 // Only Confirm and SignedOut draw anything; Checking and Idle leave the screen empty.
 when (val s = controller.screen) {
 is ScoutAddController.Screen.Confirm -> {
 // Keyed on the model, so load runs once per model instance rather than on each recomposition. A
 // new Confirm screen with a different model starts a fresh load.
 LaunchedEffect(s.model) { s.model.load() }
 ConfirmDialog(
 model = s.model,
 onAdd = controller::add,
 onOpen = controller::openExisting,
 onCancel = controller::dismiss,
 )
 }
 ScoutAddController.Screen.SignedOut -> SmallDialog(
 title = Strings.get("scoutadd.signin.title"),
 onDismiss = controller::dismiss,
 ) {
 Text(Strings.get("scoutadd.signin.body"), style = MaterialTheme.typography.bodyMedium)
 }
 ScoutAddController.Screen.Checking, ScoutAddController.Screen.Idle -> Unit
 }
}

/** The paper-review dialog. */
@Composable
private fun ConfirmDialog(
 model: ScoutAddModel,
 onAdd: () -> Unit,
 onOpen: (RemoteDocument) -> Unit,
 onCancel: () -> Unit,
 ) {
 // While an add is underway, dismiss requests are ignored and Cancel is disabled, so the add
 // cannot be abandoned midway.
 val adding = model.isAdding
 Dialog(
 onDismissRequest = { if (!adding) onCancel() },
 properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
 ) {
 Surface(
 shape = MaterialTheme.shapes.large,
 tonalElevation = 2.dp,
 modifier = Modifier
 .padding(24.dp)
 .widthIn(max = 560.dp),
 ) {
 Column(
 modifier = Modifier.padding(24.dp),
 verticalArrangement = Arrangement.spacedBy(12.dp),
 ) {
 // A weight with fill = false lets this scrolling area shrink to keep the button row visible,
 // without stretching when the content is short.
 Column(
 modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
 verticalArrangement = Arrangement.spacedBy(10.dp),
 ) {
 Text(
 Strings.get("scoutadd.title"),
 style = MaterialTheme.typography.headlineSmall,
 fontWeight = FontWeight.SemiBold,
 )
 // An identifier match takes precedence over a title match. DuplicateWarning yields Unit, which is
 // non-null, so the elvis branch runs only when existing is null.
 model.existing?.let { dup ->
 DuplicateWarning(Strings.get("scoutadd.duplicate.id", dup.kind, dup.row.title))
 } ?: model.similar?.let { hit ->
 DuplicateWarning(Strings.get("scoutadd.duplicate.title", hit.title))
 }
 model.failure?.let { f ->
 Text(
 Strings.get(f.messageKey),
 color = MaterialTheme.colorScheme.error,
 style = MaterialTheme.typography.bodyMedium,
 )
 }
 // There are three layouts: the resolved paper details, a spinner while loading with no paper yet,
 // or only the title, warnings and failure text.
 val paper = model.paper
 if (paper != null) {
 Text(
 Strings.get("scoutadd.section.paper"),
 style = MaterialTheme.typography.titleSmall,
 )
 SelectionContainer {
 Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
 Text(paper.title, style = MaterialTheme.typography.titleMedium)
 paper.authorsLine?.let { Field(Strings.get("scoutadd.field.authors"), it) }
 paper.year?.let { Field(Strings.get("scoutadd.field.year"), it.toString()) }
 paper.venue?.let { Field(Strings.get("scoutadd.field.venue"), it) }
 paper.doi?.let { Field(Strings.get("scoutadd.field.doi"), it) }
 }
 }
 if (model.offersAdd || adding) {
 Text(
 Strings.get("scoutadd.footer"),
 color = MaterialTheme.colorScheme.onSurfaceVariant,
 style = MaterialTheme.typography.bodySmall,
 )
 }
 } else if (model.isLoading) {
 Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
 CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
 }
 }
 }

 // Actions at the bottom right: Cancel, then the primary action.
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 TextButton(onClick = onCancel, enabled = !adding) {
 // The button reads Cancel while an add is offered or in progress, and Close otherwise. Both
 // labels call onCancel.
 Text(Strings.get(if (model.offersAdd || adding) "scoutadd.cancel" else "scoutadd.close"))
 }
 val openable = model.openable
 // Branch order sets precedence. If offersAdd is true and openable is non-null, Add is shown and
 // Open is not. When no branch matches, only the left button remains.
 when {
 adding -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
 model.offersAdd -> Button(onClick = onAdd) { Text(Strings.get("scoutadd.action.add")) }
 // openable is copied into a local val so it stays non-null inside the click lambda, which
 // model.openable, a property of another class, could not guarantee.
 openable != null -> Button(onClick = { onOpen(openable) }) { Text(Strings.get("scoutadd.action.open")) }
 }
 }
 }
 }
 }
}

/**
 * Shows a label and its value side by side. The value takes the remaining width, so long authors
 * or venue text wraps beside the label instead of pushing it away.
 */
@Composable
private fun Field(label: String, value: String) {
 Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
 Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
 Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
 }
}

/**
 * Draws a fixed header above the caller's detail text, which names either the identifier kind and
 * stored title or the similar title.
 */
@Composable
private fun DuplicateWarning(detail: String) {
 Surface(
 color = MaterialTheme.colorScheme.secondaryContainer,
 shape = MaterialTheme.shapes.medium,
 modifier = Modifier.fillMaxWidth(),
 ) {
 Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
 Text(
 Strings.get("scoutadd.duplicate.header"),
 color = MaterialTheme.colorScheme.onSecondaryContainer,
 style = MaterialTheme.typography.titleSmall,
 )
 Text(
 detail,
 color = MaterialTheme.colorScheme.onSecondaryContainer,
 style = MaterialTheme.typography.bodySmall,
 modifier = Modifier.padding(top = 2.dp),
 )
 }
 }
}

/** A simple single-action dialog (used for the signed-out notice). */
@Composable
private fun SmallDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
 // Unlike ConfirmDialog, this uses the default dialog properties, so clicking outside, a dismiss
 // request and the Close button all call onDismiss.
 Dialog(onDismissRequest = onDismiss) {
 Surface(shape = MaterialTheme.shapes.large, tonalElevation = 2.dp, modifier = Modifier.widthIn(max = 440.dp)) {
 Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
 Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
 content()
 Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
 TextButton(onClick = onDismiss) { Text(Strings.get("scoutadd.close")) }
 }
 }
 }
 }
}
