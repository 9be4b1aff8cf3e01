/*
 * Renders the two-step email sign-in from EmailSignIn's shared state. Its stage picks the address
 * step or the code step, its busy flag disables the fields and the send, verify and resend
 * buttons, and its problem shows as an error line. Button actions launch suspend helpers in this
 * composable's scope, and those helpers pass the field text on to EmailSignIn. SignInProblemText
 * separately shows an AppSession's last sign-in failure.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.billing.EmailSignIn
import kotlinx.coroutines.launch

/**
 * Email sign-in in two steps: the address (a code is sent to it), then the code from the mail,
 * with resend and a way back to the address.
 */
@Composable
fun EmailSignInForm() {
    // With no stage there is no flow running, so nothing renders and none of the state below is
    // remembered.
    val stage = EmailSignIn.stage ?: return
    val scope = rememberCoroutineScope()
    // Seeded once from EmailSignIn.email, so later changes to that value do not reset the field.
    val address = remember { mutableStateOf(EmailSignIn.email) }
    val code = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (stage) {
            EmailSignIn.Stage.EMAIL -> {
                OutlinedTextField(
                    address.value, { address.value = it }, Modifier.fillMaxWidth(),
                    enabled = !EmailSignIn.busy, singleLine = true,
                    label = { Text(Strings.get("emailSignIn.address")) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Send is enabled only for a non-blank address while not busy, and the address
                    // is not otherwise checked here.
                    OutlinedButton(
                        onClick = { scope.launch { emailSignInFormSendCode(address) } },
                        enabled = !EmailSignIn.busy && address.value.isNotBlank(),
                    ) { Text(Strings.get("emailSignIn.sendCode")) }
                    // Cancel has no enabled condition, so it stays clickable while a request is
                    // busy.
                    TextButton(onClick = { EmailSignIn.cancel() }) { Text(Strings.get("common.cancel")) }
                }
            }
            EmailSignIn.Stage.CODE -> {
                // The confirmation names EmailSignIn.email, not the text in the address field.
                Text(Strings.get("emailSignIn.codeSent", EmailSignIn.email), style = MaterialTheme.typography.bodySmall)
                // Each edit goes through EmailSignIn.codeDigits before it is stored, so the field
                // only ever holds what that returns.
                OutlinedTextField(
                    code.value, { code.value = EmailSignIn.codeDigits(it) }, Modifier.fillMaxWidth(),
                    enabled = !EmailSignIn.busy, singleLine = true,
                    label = { Text(Strings.get("emailSignIn.code")) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = { scope.launch { emailSignInFormVerify(code) } },
                        enabled = !EmailSignIn.busy && code.value.isNotEmpty(),
                    ) { Text(Strings.get("emailSignIn.verify")) }
                    TextButton(onClick = { scope.launch { emailSignInFormResend() } }, enabled = !EmailSignIn.busy) {
                        Text(Strings.get("emailSignIn.resend"))
                    }
                    // Back is enabled even while busy. The code state is remembered outside the
                    // stage switch, so its text survives a trip back to the address step.
                    TextButton(onClick = { EmailSignIn.backToEmail() }) { Text(Strings.get("emailSignIn.back")) }
                }
            }
        }
        EmailSignIn.problem?.let {
            // The string key is built from the problem's lowercase name, so each problem value
            // needs a matching emailSignIn.problem.* entry.
            Text(Strings.get("emailSignIn.problem." + it.name.lowercase()), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Why the last sign-in failed, with its detail line when there is one; nothing for a cancel. */
@Composable
fun SignInProblemText(session: com.bradania.desktop.session.AppSession) {
    val reason = session.signInFailure
    // Returns unless SignInFailure.shows accepts the reason. The null check also lets reason be
    // used as non-null below.
    if (!com.bradania.zotero.zotero.SignInFailure.shows(reason) || reason == null) return
    Text(Strings.get(com.bradania.zotero.zotero.SignInFailure.message(reason)), color = MaterialTheme.colorScheme.error)
    // The detail line is shown under the message only when problemDetail is set.
    session.problemDetail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
