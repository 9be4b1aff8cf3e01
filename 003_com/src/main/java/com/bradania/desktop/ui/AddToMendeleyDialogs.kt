/*
 * Shows the add-to-Mendeley dialog that matches a LibraryAdd's current state, plus a separate
 * sign-in notice driven by a flag on LibraryAdd itself. AddToMendeleyDialogs reads add.state and
 * picks one dialog per state: nothing when idle, a progress dialog while uploading, the editable
 * ConfirmAdd form while confirming, and a failure dialog. Every button calls back into LibraryAdd
 * (cancelUpload, cancel, register, openExisting, dismiss), and which dialog appears next depends
 * only on the state it then reports. These composables keep nothing of their own except the form's
 * edited fields, and failureText turns each Failure kind into a localized message.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryAdd

/**
 * The add-to-Mendeley prompts for [add]'s current state: upload progress, the confirm form (title,
 * authors, year, with the duplicate it matched), and a failure. Also the notice raised when a PDF
 * was picked with no add flow registered.
 */
@Composable
fun AddToMendeleyDialogs(add: LibraryAdd?) {
    // The notice is checked before the null check on add, so it can show even when no add flow is
    // passed in. Both ways of closing it clear the flag.
    if (LibraryAdd.signInNotice) {
        AlertDialog(
            onDismissRequest = { LibraryAdd.signInNotice = false },
            title = { Text(Strings.get("library.add.title")) },
            text = { Text(Strings.get("library.add.needSignIn")) },
            confirmButton = {
                TextButton(onClick = { LibraryAdd.signInNotice = false }) { Text(Strings.get("common.close")) }
            },
        )
    }
    // Without an add flow there is no state to show, so only the notice above can appear.
    add ?: return
    // The Uploading dialog has an empty onDismissRequest and no confirm button, so clicking
    // outside does not close it and only Cancel (cancelUpload) ends it. The Failed dialog closes
    // through dismiss either way.
    when (val state = add.state) {
        LibraryAdd.State.Idle -> Unit
        is LibraryAdd.State.Uploading -> AlertDialog(
            onDismissRequest = {},
            title = { Text(Strings.get("library.add.uploading")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(state.fileName)
                    // No progress value is given, so the bar runs indeterminate; the file name
                    // above says which upload is in flight.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Files queued behind this one.
                    if (add.waiting > 0) Text(Strings.get("library.add.waiting", add.waiting))
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { add.cancelUpload() }) { Text(Strings.get("common.cancel")) }
            },
        )
        is LibraryAdd.State.Confirming -> ConfirmAdd(add, state)
        is LibraryAdd.State.Failed -> AlertDialog(
            onDismissRequest = { add.dismiss() },
            title = { Text(Strings.get("library.add.failed")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // fileName is nullable; without it only the message line is shown.
                    state.fileName?.let { Text(it) }
                    // A detail text carried by the failure takes precedence over the generic
                    // message for its Failure kind.
                    Text(state.detail ?: failureText(state.failure))
                }
            },
            confirmButton = {
                TextButton(onClick = { add.dismiss() }) { Text(Strings.get("common.close")) }
            },
        )
    }
}

/** The confirm form, seeded from the created document; saving registers the edits. */
@Composable
private fun ConfirmAdd(add: LibraryAdd, state: LibraryAdd.State.Confirming) {
    val created = state.created
    // The fields are keyed on the created document's id. Recompositions for the same document keep
    // the user's edits, and a new document resets the fields to its suggested title, authors and
    // year.
    var title by remember(created.id) { mutableStateOf(state.suggestedTitle) }
    var authors by remember(created.id) { mutableStateOf(created.authors) }
    // A missing year seeds an empty field. Otherwise the number becomes text, for example 2019
    // becomes "2019", and whatever is typed goes to register unparsed.
    var year by remember(created.id) { mutableStateOf(created.year?.toString() ?: "") }
    // While state.busy is true, every field and button is disabled and dismiss requests are
    // ignored, so a save in flight cannot be edited or cancelled.
    AlertDialog(
        onDismissRequest = { if (!state.busy) add.cancel() },
        title = { Text(Strings.get("library.add.confirm")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    title, { title = it }, Modifier.fillMaxWidth(),
                    enabled = !state.busy, label = { Text(Strings.get("library.add.field.title")) },
                )
                OutlinedTextField(
                    authors, { authors = it }, Modifier.fillMaxWidth(),
                    enabled = !state.busy, label = { Text(Strings.get("library.add.field.authors")) },
                )
                OutlinedTextField(
                    year, { year = it }, Modifier.fillMaxWidth(),
                    enabled = !state.busy, label = { Text(Strings.get("library.add.field.year")) },
                    singleLine = true,
                )
                // The duplicate notice and its open-existing button appear only when the state
                // carries a matched duplicate.
                if (state.duplicate != null) {
                    Text(Strings.get("library.add.duplicate"))
                    TextButton(onClick = { add.openExisting() }, enabled = !state.busy) {
                        Text(Strings.get("library.add.openExisting"))
                    }
                }
                // A failed save keeps the form open with its reason below the fields, and the
                // edits stay in place for another Save.
                state.saveFailure?.let { Text(failureText(it)) }
            }
        },
        confirmButton = {
            TextButton(onClick = { add.register(title, authors, year) }, enabled = !state.busy) {
                // Save hands the title, authors and year text to register exactly as edited.
                Text(Strings.get("library.add.save"))
            }
        },
        dismissButton = {
            TextButton(onClick = { add.cancel() }, enabled = !state.busy) { Text(Strings.get("common.cancel")) }
        },
    )
}

/**
 * The when has no else branch, so adding a Failure value will not compile until it is given a
 * message here. NOT_SIGNED_IN reuses the sign-in notice's text.
 */
private fun failureText(failure: LibraryAdd.Failure): String = when (failure) {
    LibraryAdd.Failure.NOT_SIGNED_IN -> Strings.get("library.add.needSignIn")
    LibraryAdd.Failure.NOT_A_PDF -> Strings.get("library.add.error.notPdf")
    LibraryAdd.Failure.UNREADABLE -> Strings.get("library.add.error.unreadable")
    LibraryAdd.Failure.OFFLINE -> Strings.get("library.add.error.offline")
    LibraryAdd.Failure.SIGN_IN -> Strings.get("library.add.error.signIn")
    LibraryAdd.Failure.REFUSED -> Strings.get("library.add.error.refused")
}
