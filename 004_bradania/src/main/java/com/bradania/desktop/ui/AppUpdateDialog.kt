/*
 * Draws the desktop app-update prompt. AppUpdateGate asks the checker to refresh on first
 * composition and on each focus gain. It then reads checker.decision and
 * checker.pendingRecommendation to choose either a required dialog, which cannot be dismissed and
 * returns early, or a recommended one. Both dialogs lay out through UpdateDialogCard and
 * UpdateActions, and UpdateActions switches on the SelfUpdateRunner state to show buttons,
 * progress or a failure line. Every button logs to Analytics.updatePrompted before it acts, and
 * self-update runs in a coroutine scope tied to the gate's composition.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.update.DesktopSelfUpdate
import com.bradania.desktop.update.SelfUpdateRunner
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.UpdateAction
import com.bradania.zotero.observability.Analytics.UpdateLevel
import com.bradania.mendeley.update.AppUpdateChecker
import com.bradania.mendeley.update.AppUpdatePolicy
import java.util.Locale
import kotlinx.coroutines.launch

// The desktop app-update gate: shows a required or recommended update dialog with
// Website, Self-update (where supported) and Quit / Later actions, and reports each
// answer to Analytics. The decision logic and the self-update machine live elsewhere;
// this file is the rendering and the Analytics wiring.

private val DIALOG_MAX_WIDTH = 480.dp
/**
 * Inner padding of the card, on all four sides.
 */
private val DIALOG_PADDING = 24.dp
/**
 * Vertical space above the body, the failure message and the progress bar.
 */
private val TEXT_GAP = 12.dp
/**
 * Vertical space above the action row and above a progress caption, so progress takes the action
 * row's place at the same distance from the body.
 */
private val ACTIONS_GAP = 20.dp
/**
 * Leading padding on each action button, which keeps it apart from the secondary action and from
 * the other button.
 */
private val BUTTON_GAP = 8.dp

/**
 * Checks for an update once when first composed and again whenever the window gains
 * focus, then shows the required (non-dismissable) or recommended (dismissable) update
 * dialog.
 *
 * [onQuit] is offered on the required dialog. [checker] and [updater] default to
 * [DesktopAppUpdate.checker] and [DesktopSelfUpdate.runner].
 */
@Composable
fun AppUpdateGate(checker: AppUpdateChecker = DesktopAppUpdate.checker, updater: SelfUpdateRunner = DesktopSelfUpdate.runner, onQuit: () -> Unit) {
    // Read here so that a change of window focus recomposes the gate and restarts the focus-keyed
    // effect.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Failures of the check are swallowed; the dialog simply does not show.
    LaunchedEffect(Unit) {
        // Covers the first composition even if the window is not focused yet.
        runCatching { checker.checkIfStale() }
    }
    // Keyed on focus, so returning to the window rechecks; losing focus relaunches the effect but
    // does nothing.
    LaunchedEffect(focused) {
        // On a focus loss the effect restarts and returns at once; a check still running from an
        // earlier focus is cancelled by that restart.
        if (focused) runCatching { checker.checkIfStale() }
    }

    // Read after the effects are launched; a check that completes later changes what this reads,
    // and the dialog shown follows it.
    val decision = checker.decision
    // Tied to this composition, so a self-update started from a button is cancelled if the gate
    // itself leaves composition.
    val scope = rememberCoroutineScope()

    // Required gate — trapped: no backdrop/Esc dismissal, and a single Quit escape
    // hatch. The body falls back to the bundled text when the checker has no message
    // for the device locale.
    if (decision.kind == AppUpdatePolicy.Kind.REQUIRED) {
        // onDismissRequest is a no-op, so only Quit or an update path leaves this dialog.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            UpdateDialogCard(
                title = Strings.get("update.required.title"),
                body = checker.messageFor(Locale.getDefault().toLanguageTag()) ?: Strings.get("update.required.body"),
            ) {
                // Both update paths log UPDATE under the required level. Website does nothing past
                // logging when decision.url is null. Nothing here clears the required decision, so
                // this dialog keeps showing unless the checker's decision changes.
                UpdateActions(
                    updater,
                    onWebsite = { Analytics.updatePrompted(UpdateLevel.REQUIRED, UpdateAction.UPDATE); decision.url?.let(DesktopAppUpdate::open) },
                    onSelfUpdate = { Analytics.updatePrompted(UpdateLevel.REQUIRED, UpdateAction.UPDATE); scope.launch { updater.run(onQuit) } },
                    secondary = { TextButton(onClick = { Analytics.updatePrompted(UpdateLevel.REQUIRED, UpdateAction.QUIT); onQuit() }) { QuitLabel() } },
                )
            }
        }
        // A required update takes precedence: the recommended prompt is never shown alongside it.
        return
    }

    // Recommended prompt — dismissable, except while the updater is busy.
    val recommendation = checker.pendingRecommendation ?: return
    // Shared by Later and the dismiss request: logs the action, clears the pending recommendation
    // so the dialog stops showing, and returns the updater to its idle state for the next prompt.
    fun putAway(action: UpdateAction) {
        Analytics.updatePrompted(UpdateLevel.RECOMMENDED, action)
        checker.dismissRecommendation()
        updater.reset()
    }
    // Back-press and outside clicks are ignored while the updater is busy, so a download or
    // install in progress cannot be abandoned by dismissing the dialog.
    Dialog(onDismissRequest = { if (!updater.busy) putAway(UpdateAction.DISMISSED) }) {
        UpdateDialogCard(
            title = Strings.get("update.available.title"),
            body = Strings.get("update.available.body", recommendation.target.orEmpty()),
        ) {
            // Website repeats putAway's clearing steps inline but logs UPDATE instead of a
            // dismissal, then opens the recommendation's URL if it has one. Self-update leaves the
            // recommendation pending, so the dialog stays up to show progress.
            UpdateActions(
                updater,
                onWebsite = { Analytics.updatePrompted(UpdateLevel.RECOMMENDED, UpdateAction.UPDATE); checker.dismissRecommendation(); updater.reset(); recommendation.url?.let(DesktopAppUpdate::open) },
                onSelfUpdate = { Analytics.updatePrompted(UpdateLevel.RECOMMENDED, UpdateAction.UPDATE); scope.launch { updater.run(onQuit) } },
                secondary = { TextButton(onClick = { putAway(UpdateAction.LATER) }) { LaterLabel() } },
            )
        }
    }
}

/** The card chrome shared by the required and recommended prompts. */
@Composable
private fun UpdateDialogCard(title: String, body: String, actions: @Composable () -> Unit) {
    // Width is capped, not fixed, so a short title and body give a narrower card.
    Surface(
        modifier = Modifier.widthIn(max = DIALOG_MAX_WIDTH),
        shape = MaterialTheme.shapes.large,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(DIALOG_PADDING)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(body, modifier = Modifier.padding(top = TEXT_GAP), style = MaterialTheme.typography.bodyMedium)
            // Actions follow the body inside the padded column, and each action layout supplies
            // its own top padding.
            actions()
        }
    }
}

/**
 * The shared action area. Idle shows Website and Self-update (or Website alone where
 * self-update is unsupported); a running step shows only its progress; Failed shows the
 * reason plus Website. The secondary action (Later / Quit) is shown in Idle and Failed.
 */
@Composable
private fun UpdateActions(
    updater: SelfUpdateRunner,
    onWebsite: () -> Unit,
    onSelfUpdate: () -> Unit,
    secondary: @Composable RowScope.() -> Unit,
) {
    // Running steps show only progress with no buttons, so no second update or Quit can start
    // mid-run.
    when (val s = updater.state) {
        is SelfUpdateRunner.State.Downloading -> UpdateProgress(Strings.get("update.self.downloading"), s.fraction)
        // Verifying, installing and restarting report no fraction, so each passes null and gets an
        // indeterminate bar.
        SelfUpdateRunner.State.Verifying -> UpdateProgress(Strings.get("update.self.verifying"), null)
        SelfUpdateRunner.State.Installing -> UpdateProgress(Strings.get("update.self.installing"), null)
        SelfUpdateRunner.State.Restarting -> UpdateProgress(Strings.get("update.self.restarting"), null)
        is SelfUpdateRunner.State.Failed -> {
            // Failures other than NOT_READY and BAD_SIGNATURE all share the generic message.
            val text = when (s.why) {
                SelfUpdateRunner.Failure.NOT_READY -> Strings.get("update.self.notReady")
                SelfUpdateRunner.Failure.BAD_SIGNATURE -> Strings.get("update.self.badSignature")
                else -> Strings.get("update.self.failed")
            }
            // The failure line uses the body's gap and sits between the body and the action row.
            Text(text, modifier = Modifier.padding(top = TEXT_GAP), style = MaterialTheme.typography.bodyMedium)
            // Self-update is not offered again after a failure, only Website beside the secondary
            // action, so Quit or Later stays reachable.
            UpdateActionRow(
                secondary = secondary,
                buttons = { Button(onClick = onWebsite, modifier = Modifier.padding(start = BUTTON_GAP)) { WebsiteLabel() } },
            )
        }
        // Idle is the only state that offers self-update, and only when the runner reports
        // supported.
        SelfUpdateRunner.State.Idle -> UpdateActionRow(
            secondary,
            buttons = {
                if (updater.supported) {
                    // With self-update available, Website becomes a text button and self-update is
                    // the filled primary button; without it, Website alone is filled, under the
                    // manual-update label.
                    TextButton(onClick = onWebsite, modifier = Modifier.padding(start = BUTTON_GAP)) { WebsiteTextLabel() }
                    Button(onClick = onSelfUpdate, modifier = Modifier.padding(start = BUTTON_GAP)) { SelfUpdateLabel() }
                } else {
                    Button(onClick = onWebsite, modifier = Modifier.padding(start = BUTTON_GAP)) { ManualUpdateLabel() }
                }
            },
        )
    }
}

/** A step caption plus a determinate or indeterminate progress bar shown while the updater works. */
@Composable
private fun UpdateProgress(label: String, fraction: Float?) {
    Text(label, modifier = Modifier.padding(top = ACTIONS_GAP), style = MaterialTheme.typography.bodyMedium)
    // Downloading supplies a fraction for a determinate bar; the other steps pass null and get an
    // indeterminate one.
    if (fraction != null) {
        LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = TEXT_GAP))
    } else {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = TEXT_GAP))
    }
}

/** A leading spacer takes the remaining width so the secondary action and the buttons
 *  sit at the card's trailing edge. */
@Composable
private fun UpdateActionRow(secondary: @Composable RowScope.() -> Unit, buttons: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = ACTIONS_GAP),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer is the only flexible child, so everything after it packs against the
        // trailing edge despite Arrangement.Start.
        Spacer(Modifier.weight(1f))
        // Secondary comes first, so Later or Quit sits to the left of the update buttons.
        secondary()
        buttons()
    }
}
