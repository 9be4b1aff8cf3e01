/*
 * Shows a centred password form in Compose for a protected file and hands the typed text to the
 * caller. The caller owns the unlocking and wrong-password flags and feeds them back in. The typed
 * text lives only in this composable's remembered state. The keyboard's Done action and the button
 * both go through the single submit lambda, so the same empty and busy checks guard either path.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * Asks for the password of a protected file: the [title] (a string key), a password field that
 * submits on Enter or with the button, a note after a [wrongPassword], and a spinner while
 * [unlocking]. [onSubmit] receives the typed password.
 */
@Composable
fun PasswordPrompt(
    title: String,
    wrongPassword: Boolean,
    unlocking: Boolean,
    onSubmit: (String) -> Unit,
) {
    // Remembered so the text survives the recompositions caused by wrongPassword and unlocking
    // changing. Nothing here clears it after a failed attempt, so the user can correct what they
    // typed.
    var typed by remember { mutableStateOf("") }
    // An empty password is never sent, and nothing is sent again while an attempt runs.
    val submit = { if (typed.isNotEmpty() && !unlocking) onSubmit(typed) }
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(Strings.get(title), style = MaterialTheme.typography.titleMedium)
        // The field is disabled while unlocking, so the text cannot change under a running
        // attempt. It shows as an error while wrongPassword is set.
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            label = { Text(Strings.get("protected.password")) },
            singleLine = true,
            enabled = !unlocking,
            isError = wrongPassword,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            modifier = Modifier.widthIn(max = 320.dp),
        )
        if (wrongPassword) {
            Text(
                Strings.get("protected.wrongPassword"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // While unlocking, the spinner takes the button's place rather than sitting beside it, so
        // there is nothing to click again. Otherwise the button is enabled only once some text has
        // been typed.
        if (unlocking) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Button(onClick = submit, enabled = typed.isNotEmpty()) { Text(Strings.get("protected.unlock")) }
        }
    }
}
