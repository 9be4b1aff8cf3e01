/*
 * Compose pieces for the own-key flow. OwnKeyRunNote names the ready endpoint with an optional
 * token estimate. OwnKeyApprovalDialog appears while the session holds a pending approval.
 * followOwnKey re-runs OwnKeyHold.follow whenever the live settings revision changes. Approving
 * goes straight to the session, while cancelling or dismissing goes through OwnKeyHold.decline,
 * which also pauses the session. Whatever is paused there is lifted later by OwnKeyHold.follow,
 * once approval is no longer asked for. followOwnKey keeps collecting until its coroutine is
 * cancelled, so it must run in a scope tied to the session's document.
 */
package com.bradania.desktop.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyEstimate
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.translation.ReadingTranslationSession
import kotlinx.coroutines.flow.drop

/** Names the ready own-key endpoint and, when known, the estimated token cost (total or per paper). */
@Composable
fun OwnKeyRunNote(
    modifier: Modifier = Modifier,
    tokens: Int? = null,
    perPaper: Int? = null,
    settings: OwnKeySettings? = OwnKey.live,
) {
    // With no live settings or no ready endpoint the note renders nothing, so callers can place it
    // unconditionally.
    val endpoint = settings?.readyEndpoint() ?: return
    // Start arrangement with top alignment keeps the icon at the left of the first text line, not
    // centred on the whole column.
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The key icon has a null content description, so screen readers skip it and read only the
        // text lines.
        Icon(
            Icons.Outlined.Key, null,
            Modifier.padding(top = 2.dp).size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Top alignment plus the icon's 2dp top padding keeps the key beside the first line when
        // the note wraps to two lines.
        Column(Modifier.padding(start = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // This line always shows once an endpoint is ready, even when no estimate is passed.
            RunNoteLine(Strings.get("ai.ownKey.runsWith", endpoint.displayName))
            // A total estimate takes precedence; the per-paper figure shows only when tokens is
            // null, and neither line shows when both are null.
            when {
                // The total is passed through OwnKeyEstimate.rounded before tokensText formats it,
                // so the shown figure is the rounded value, not the raw count.
                tokens != null -> RunNoteLine(
                    Strings.get(
                        "ai.ownKey.estimate.total",
                        tokensText(OwnKeyEstimate.rounded(tokens)),
                    )
                )
                // The per-paper figure is rounded the same way before it is formatted.
                perPaper != null -> RunNoteLine(
                    Strings.get(
                        "ai.ownKey.estimate.perPaper",
                        tokensText(OwnKeyEstimate.rounded(perPaper)),
                    )
                )
            }
        }
    }
}

/**
 * One muted small style shared by both note lines, so the endpoint line and the estimate line
 * always match.
 */
@Composable
private fun RunNoteLine(text: String) {
    // The colour and style are fixed here; callers can only change the text.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Asks the user to approve a pending own-key run; dismissing declines it. */
@Composable
fun OwnKeyApprovalDialog(
    session: ReadingTranslationSession,
    documentKey: String,
    overview: () -> String,
) {
    // The dialog exists only while the session holds a pending approval; once it is approved or
    // declined the next recomposition removes it.
    val approval = session.ownKeyApproval ?: return
    // Dismissing by clicking outside or pressing escape declines the run the same way as the
    // cancel button, so a held run never stays pending unanswered.
    AlertDialog(
        onDismissRequest = { OwnKeyHold.decline(session) },
        confirmButton = {
            Button(onClick = { session.approveOwnKey(documentKey, overview()) }) {
                // overview() is evaluated at click time, so the approval carries the overview text
                // current when Allow is pressed, not the text from when the dialog appeared.
                Text(Strings.get("ai.ownKey.approve.allow"))
            }
        },
        dismissButton = {
            TextButton(onClick = { OwnKeyHold.decline(session) }) {
                // Cancel pauses the session as well as declining, so no translation goes out until
                // a later follow finds nothing asking.
                Text(Strings.get("ai.ownKey.approve.cancel"))
            }
        },
        title = {
            Text(Strings.get("ai.ownKey.approve.title", approval.providerName))
        },
        text = {
            Text(Strings.get("ai.ownKey.approve.message", tokensText(approval.tokens)))
        },
    )
}

/** Re-checks the held run for [session] each time the live own-key settings change revision. */
suspend fun followOwnKey(
    session: ReadingTranslationSession,
    documentKey: String,
    overview: () -> String,
) {
    // Without live settings there is nothing to observe, so the function returns at once instead
    // of suspending.
    val settings = OwnKey.live ?: return
    // snapshotFlow emits the current revision at once, so drop(1) skips it; only later changes
    // re-check the held run, not the value present when following starts.
    snapshotFlow { settings.revision }.drop(1).collect {
        // overview() is read again on every revision change. follow lifts the pause only if
        // approval is no longer needed, then pumps the session whether or not it did.
        OwnKeyHold.follow(session, documentKey, overview())
    }
}
