/*
 * Shows a modal sign-in progress dialog driven by the session's current sign-in phase. The session
 * overload reads the phase and shows nothing when it is null. Otherwise it passes the phase and
 * the session's reopen and cancel actions to a stateless overload that draws the content. Two
 * helpers map each phase to string keys, one status line and zero or more notes, which Strings
 * resolves when the dialog is drawn. Cancel is always offered; reopen is offered only while the
 * browser step is awaited.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.session.AppSession

@Composable
fun SignInProgressDialog(session: AppSession) {
    // A null phase means no sign-in is in progress, so nothing is emitted and the dialog vanishes
    // on the next recomposition that sees null.
    val phase = session.signInPhase ?: return
    SignInProgressDialog(
        phase = phase,
        onReopen = session::reopenSignInPage,
        onCancel = session::cancelSignIn,
    )
}

@Composable
fun SignInProgressDialog(
    phase: AppSession.SignInPhase,
    onReopen: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismiss requests such as Escape route to onCancel, so closing the dialog cancels the sign-in
    // rather than just hiding it, while clicks outside are ignored.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 440.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = Strings.get("welcome.signin"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    // Weight gives the text column whatever width the spinner leaves: at the 440
                    // dp cap, minus 48 padding, 20 spinner and 12 spacing, that is at most 360 dp,
                    // so long notes wrap there.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = Strings.get(signInPhaseLine(phase)),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The list may be empty, as for FINISHING, leaving only the status line
                        // beside the spinner.
                        signInPhaseNotes(phase).forEach { note ->
                            Text(
                                text = Strings.get(note),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only IN_BROWSER gets the reopen button, so OPENING and FINISHING show cancel
                    // alone.
                    if (phase == AppSession.SignInPhase.IN_BROWSER) {
                        TextButton(onClick = onReopen) { Text(Strings.get("signin.reopen")) }
                    }
                    TextButton(onClick = onCancel) { Text(Strings.get("common.cancel")) }
                }
            }
        }
    }
}

/**
 * Returns a string key, not display text. With no else branch, adding a phase stops compilation
 * until this and signInPhaseNotes both map it.
 */
fun signInPhaseLine(phase: AppSession.SignInPhase): String = when (phase) {
    AppSession.SignInPhase.OPENING -> "signin.progress.opening"
    AppSession.SignInPhase.IN_BROWSER -> "welcome.signin.waiting"
    AppSession.SignInPhase.FINISHING -> "signin.progress.finishing"
}

/**
 * List order is display order, so IN_BROWSER shows its two notes stacked in this sequence.
 */
fun signInPhaseNotes(phase: AppSession.SignInPhase): List<String> = when (phase) {
    AppSession.SignInPhase.OPENING -> listOf("signin.progress.opening.note")
    AppSession.SignInPhase.IN_BROWSER -> listOf("signin.acceptDefaults", "signin.progress.waiting.note")
    AppSession.SignInPhase.FINISHING -> emptyList()
}
