package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.workspace.OpenFailureWhereabouts
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.library.PdfWhereabouts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.AccountStore
import org.jetbrains.compose.resources.stringResource

@Composable
fun OpenFailureBanner(workspace: Workspace, failure: Workspace.Loading.Failed) {
    // The guide offer for this failure, if there is one.
    val whereabouts: PdfWhereabouts.Guide? = remember(failure) { OpenFailureWhereabouts.guide(failure) }
    // A fresh tally per failure, and only when a guide is offered, so choices are never counted
    // against a failure that had no guide.
    val openGuide = remember(failure) { whereabouts?.let { Analytics.OpenGuideTally(it.cause) } }
    // Keyed on the failure, so the hint and the guide are counted once per failure, not on every
    // recomposition.
    LaunchedEffect(failure) {
        if (failure.webDavHint) WebDavHint.shown()
        whereabouts?.let { guide -> Analytics.openGuideShown(guide.cause) }
    }
    // Accounts the tally when the banner leaves the composition.
    DisposableEffect(failure) { onDispose { openGuide?.abandoned() } }
    val taken: (Analytics.OpenGuideChoice) -> Unit = { choice -> openGuide?.settle(choice) }
    // Keyed on the failure, so a new failure starts with both dialogs closed.
    var settingUpWebDav by remember(failure) { mutableStateOf(false) }
    val setUpWebDav = {
        if (failure.webDavHint) WebDavHint.tapped()
        settingUpWebDav = true
    }
    var askingWhere by remember(failure) { mutableStateOf(false) }
    var answered by remember(failure) { mutableStateOf<Analytics.OpenGuideChoice?>(null) }
    // Acts on the choice picked in the dialog, then clears it.
    LaunchedEffect(answered) {
        answered?.let { choice ->
            answered = null
            doPdfWhereabouts(choice, workspace, failure, setUpWebDav)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the message the width left over by the buttons.
            Text(
                text = openFailureText(failure),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            OpenFailureActions(workspace, failure, setUpWebDav, taken)
            if (whereabouts != null) {
                TextButton(onClick = { askingWhere = true }) {
                    Text(stringResource(Res.string.open_failure_where_action))
                }
            }
            TextButton(onClick = workspace::dismissFailure) {
                Text(stringResource(Res.string.open_failure_close))
            }
        }
    }
    // openGuide is non-null whenever whereabouts is, so this check narrows both types for the
    // dialog.
    if (askingWhere && whereabouts != null && openGuide != null) {
        PdfWhereaboutsDialog(
            failure = failure,
            whereabouts = whereabouts,
            openGuide = openGuide,
            onChoice = { choice ->
                askingWhere = false
                answered = choice
            },
            onDismiss = { askingWhere = false },
        )
    }
    // Quick setup needs an active account id, so with none the dialog is not shown.
    val signedIn = AccountStore.activeId
    if (settingUpWebDav && signedIn != null) {
        // Only a finished setup closes the banner; dismissing leaves the failure in place.
        WebDavQuickSetupDialog(
            userId = signedIn,
            onFinished = {
                settingUpWebDav = false
                workspace.dismissFailure()
            },
            onDismiss = { settingUpWebDav = false },
        )
    }
}
