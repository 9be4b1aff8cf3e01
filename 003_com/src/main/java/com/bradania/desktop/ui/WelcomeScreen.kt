package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Observability

/**
 * The first-launch screen: what the app is, the consent to the terms and privacy policy, then
 * either sign in to Mendeley or go on without an account. Both ways accept the current terms and
 * mark the welcome done; [onFinished] then hands over to the main view.
 */
@Composable
fun WelcomeScreen(
    session: AppSession,
    onFinished: () -> Unit,
) {
    // Nothing proceeds until the consent box is checked.
    var agreed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { Observability.noteOnboardingPage(0) }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.widthIn(max = 520.dp).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(Strings.get("welcome.title"), style = MaterialTheme.typography.headlineMedium)
                Text(Strings.get("welcome.body"), style = MaterialTheme.typography.bodyLarge)
                TermsConsentRow(checked = agreed, onCheckedChange = { agreed = it }, modifier = Modifier.fillMaxWidth())
                if (session.signInFailure != null && !session.signingIn) {
                    Text(Strings.get("welcome.signin.failed"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                if (session.signingIn) {
                    // Waiting for the browser sign-in; it can be given up.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(Strings.get("welcome.signin.waiting"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = session::cancelSignIn) { Text(Strings.get("action.cancel")) }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = {
                            acceptCurrentTerms()
                            Observability.noteOnboardingDone(Analytics.OnboardingSignIn.SKIPPED)
                            onFinished()
                        },
                        enabled = agreed && !session.signingIn,
                    ) { Text(Strings.get("welcome.withoutAccount")) }
                    Button(
                        onClick = {
                            acceptCurrentTerms()
                            session.signIn(Analytics.SignInOrigin.ONBOARDING, onSignedIn = onFinished)
                        },
                        enabled = agreed && !session.signingIn,
                    ) { Text(Strings.get("welcome.signin")) }
                }
            }
        }
    }
}
