/*
 * Decides whether translation sharing is offered, and draws both its settings toggle and a consent
 * dialog. The settings section shows the toggle only when the active account has tokens, binds it
 * to TranslationShareConsent, and adds an error line while storage is marked full. The prompt
 * appears only while consent is being asked for, and every way out of it goes through answer.
 */
package com.bradania.desktop.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.translation.TranslationShareConsent
import com.bradania.zotero.zotero.AccountStore

/**
 * Whether to offer sharing at all: only when an account is active and has
 * stored tokens.
 */
object TranslationShareSettings {
    fun shown(): Boolean {
        // With no active account this returns false without looking up any tokens.
        val key = AccountStore.activeId ?: return false
        return AccountStore.tokens(key) != null
    }
}

@Composable
fun TranslationShareConsentSection() {
    // Only shown once there is a library to translate.
    if (!remember(AccountStore.activeId, AccountStore.accounts) {
            // The check reruns only when activeId or accounts change, so a token change that
            // leaves both keys equal is not picked up.
            TranslationShareSettings.shown()
        }
    ) return
    // Consent that is null, meaning never answered, shows as off because checked requires exactly
    // true.
    ToggleRow(
        label = Strings.get("settings.translation.share.toggle"),
        detail = Strings.get("settings.translation.share.footer"),
        checked = TranslationShareConsent.current == true,
        onChecked = { TranslationShareConsent.update(it) },
    )
    // Any non-null timestamp shows the warning, and the time itself is not displayed.
    TranslationShareConsent.storageFullSince?.let {
        Text(
            Strings.get("settings.translation.share.storage_full"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Asks whether translations may be shared. Dismissing the dialog counts as a refusal.
 */
@Composable
fun TranslationShareConsentPrompt() {
    if (!TranslationShareConsent.asking) return
    AlertDialog(
        onDismissRequest = { TranslationShareConsent.answer(false) },
        confirmButton = {
            TextButton({ TranslationShareConsent.answer(true) }) {
                Text(Strings.get("settings.translation.share.consent.allow"))
            }
        },
        dismissButton = {
            TextButton({ TranslationShareConsent.answer(false) }) {
                Text(Strings.get("settings.translation.share.consent.keep_private"))
            }
        },
        title = { Text(Strings.get("settings.translation.share.consent.title")) },
        text = { Text(Strings.get("settings.translation.share.consent.body")) },
    )
}
