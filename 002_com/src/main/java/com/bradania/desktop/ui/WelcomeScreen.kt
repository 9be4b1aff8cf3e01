/*
 * Runs the first-launch welcome as one composable: a centred column with the title, body, terms
 * consent row, an optional sign-in status line and a wrapping row of buttons. Two flags gate every
 * button through `ready`: the local `agreed` flag and the session's `signingIn` flag. So nothing
 * can leave the screen until the box is ticked and no browser sign-in is pending. The continue,
 * own-PDF and tour buttons all go through the local `finish` helper. The sign-in button instead
 * accepts the terms and hands control to `session.signIn`, passing `onContinue` as its
 * `onSignedIn` callback.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.session.AppSession
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Observability

/**
 * The first-launch screen: what the app is and the consent to the terms and privacy policy, then
 * one of its ways in — sign in to Zotero (editions with a library account), the sample paper tour
 * ([onTour]), one's own PDF ([onDrop]) or straight on ([onContinue]). Every way accepts the current
 * terms and marks the welcome done.
 */
@Composable
fun WelcomeScreen(
    session: AppSession,
    onContinue: () -> Unit,
    onTour: () -> Unit,
    onDrop: () -> Unit,
) {
    // Nothing proceeds until the consent box is checked.
    var agreed by remember { mutableStateOf(false) }
    // `LaunchedEffect` keyed on `Unit` runs once when the screen enters composition, not on each
    // recomposition, so page 0 is noted a single time per showing.
    LaunchedEffect(Unit) { Observability.noteOnboardingPage(0) }
    // A pending sign-in disables every way out, skipping included, so another path cannot start
    // while the browser flow is still running.
    val ready = agreed && !session.signingIn

    // Accepts the terms, records how the welcome ended and hands over.
    fun finish(how: Analytics.OnboardingSignIn, then: () -> Unit) {
        // The terms are accepted before the analytics call and before the hand-over, so whatever
        // `then` opens already sees them accepted.
        acceptCurrentTerms()
        Observability.noteOnboardingDone(how)
        then()
    }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The column is capped at 560dp wide and centred by the surrounding box, so on a wide
            // window the text does not stretch across it.
            Column(
                Modifier.widthIn(max = 560.dp).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(Strings.get("welcome.title"), style = MaterialTheme.typography.headlineMedium)
                Text(Strings.get("welcome.body"), style = MaterialTheme.typography.bodyLarge)
                // Unticking the box sets `agreed` back to false, which disables all the buttons
                // again.
                TermsConsentRow(checked = agreed, onCheckedChange = { agreed = it }, modifier = Modifier.fillMaxWidth())
                // Why the last browser sign-in failed, with its detail.
                if (!session.signingIn) SignInProblemText(session)
                // The waiting row and the problem text both test `signingIn`, with opposite
                // results, so exactly one of them can show at a time.
                if (session.signingIn) {
                    // Waiting for the browser sign-in; it can be given up.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(Strings.get("welcome.signin.waiting"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // Cancelling goes straight to the session; once `signingIn` turns false,
                        // the buttons become enabled again if the box is still ticked.
                        TextButton(onClick = session::cancelSignIn) { Text(Strings.get("action.cancel")) }
                    }
                }
                // `FlowRow` wraps the buttons onto further lines when the column is too narrow,
                // and keeps each line packed to the right edge.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both the continue and own-PDF ways are recorded as `SKIPPED`; only the
                    // sample tour counts as `DEMO`.
                    TextButton(onClick = { finish(Analytics.OnboardingSignIn.SKIPPED, onContinue) }, enabled = ready) {
                        Text(Strings.get("welcome.continue"))
                    }
                    OutlinedButton(onClick = { finish(Analytics.OnboardingSignIn.SKIPPED, onDrop) }, enabled = ready) {
                        Text(Strings.get("welcome.ownPdf"))
                    }
                    OutlinedButton(onClick = { finish(Analytics.OnboardingSignIn.DEMO, onTour) }, enabled = ready) {
                        Text(Strings.get("welcome.sample"))
                    }
                    // Only editions with a library account get the sign-in button.
                    if (BradaniaEdition.current.hasLibraryAccount) {
                        // This path does not go through `finish`, so `noteOnboardingDone` is not
                        // called here. The terms are accepted before the browser flow starts, and
                        // the sign-in is tagged with the `ONBOARDING` origin.
                        Button(
                            onClick = {
                                acceptCurrentTerms()
                                session.signIn(Analytics.SignInOrigin.ONBOARDING, onSignedIn = onContinue)
                            },
                            enabled = ready,
                        ) { Text(Strings.get("welcome.signin")) }
                    }
                }
            }
        }
    }
}
