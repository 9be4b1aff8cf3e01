/*
 * Renders the purchase settings pane in Compose. It reads entitlement, busy and outcome state from
 * BillingStore, and account state from AccountStore and BradaniaAccount. PurchaseSettings lays out
 * the status line, a buy button, optional email settings, the share section, restore controls and
 * footers; ShareSettings and the two outcome composables draw parts of it. Restore and share are
 * suspend calls launched on a scope remembered by the composition, and BillingStore.busy disables
 * the action buttons while either runs. Each outcome text shows whatever result the store last
 * recorded.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.PaywallContext
import com.bradania.mendeley.billing.BradaniaAccount
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyAccount
import com.bradania.mendeley.observability.Analytics

import kotlinx.coroutines.launch

/** The purchase settings pane: entitlement status, restore, and
 *  per-account sharing. */
@Composable
fun PurchaseSettings() {
    // Read once per composition, so the status text, its colour and the buy-button check all use
    // the same entitlement snapshot.
    val e = BillingStore.entitlements
    val scope = rememberCoroutineScope()

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            Strings.get("settings.purchase.status"),
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Unlocked entitlements get full-strength onSurface; every other case is drawn in the
        // muted variant colour.
        Text(
            purchaseStatusText(e),
            color = if (e.isUnlocked) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    // Every state except Purchased shows the buy button, including an active trial.
    if (e.state !is Entitlements.State.Purchased) {
        OutlinedButton(onClick = {
            Paywall.present(PaywallContext.SETTINGS, Analytics.PaywallGate.SETTINGS)
        }) { Text(Strings.get("settings.purchase.buy")) }
    }

    // Email account settings appear only while a session exists.
    if (BradaniaAccount.session != null) {
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        EmailAccountSettings()
    }

    // Reload the share roster whenever the connected accounts or the
    // session change.
    val accounts = AccountStore.accounts
    val session = BradaniaAccount.session
    // LaunchedEffect runs on first composition and again whenever accounts or session change,
    // cancelling any load still running from the previous keys.
    LaunchedEffect(accounts, session) { BillingStore.loadShares() }
    // A null offer hides the share section and its divider entirely.
    val offer = BillingStore.shareOffer()
    if (offer != null) {
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        ShareSettings(offer)
    }

    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Any non-null busy value disables restore, not just RESTORING, so a running share also
        // blocks it. The launched coroutine belongs to this composition's scope and is cancelled
        // if the pane leaves composition.
        OutlinedButton(
            onClick = { scope.launch { BillingStore.restore() } },
            enabled = BillingStore.busy == null,
        ) { Text(Strings.get("settings.purchase.restore")) }
        // The spinner shows only for RESTORING; during SHARING the button is disabled but no
        // progress is drawn here.
        if (BillingStore.busy == BillingStore.Busy.RESTORING) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(Strings.get("purchase.restore.running"), style = MaterialTheme.typography.bodySmall)
        }
    }
    // The restore result sits directly under the restore row and draws nothing until the store
    // records an outcome.
    RestoreOutcomeText()
    Text(
        Strings.get("purchase.restore.footer"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    Spacer(Modifier.height(4.dp))
    Text(
        Strings.get("settings.purchase.footer"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    LegalLinksRow(Modifier.fillMaxWidth())
}

/** The cross-account share: how many seats are used, and a button per
 *  connected account to share the purchase with it after a confirmation. */
@Composable
private fun ShareSettings(offer: BillingStore.ShareOffer) {
    val scope = rememberCoroutineScope()
    // Holds the account awaiting confirmation; null means no dialog. The remember keeps it across
    // recompositions of this section.
    var confirming by remember { mutableStateOf<MendeleyAccount?>(null) }
    // The id map serves both the donor-name lookup and the mapping of offer targets to local
    // accounts.
    val byId = AccountStore.accounts.associateBy { it.id }
    // Name the source account; if it isn't connected locally, fall back to
    // the session's email when the session user is the source.
    val donorName = byId[offer.sourceId]?.displayName
        ?: BradaniaAccount.session?.takeIf { it.userId == offer.sourceId }?.email
        ?: ""

    Text(
        Strings.get("settings.purchase.share.title"),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        Strings.get("settings.purchase.share.detail", donorName),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        Strings.get("settings.purchase.share.count", offer.used, offer.limit),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Targets without a matching connected account are dropped by mapNotNull, so only locally
    // connected accounts get a row, in offer order.
    offer.targets.mapNotNull { byId[it] }.forEach { a ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.displayName, style = MaterialTheme.typography.bodyMedium)
                // The email line is drawn only when the account has one.
                a.email?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            // The button only records the chosen account; the share itself starts from the dialog.
            // It is disabled while anything is busy or when remaining is 0.
            TextButton(
                onClick = { confirming = a },
                enabled = BillingStore.busy == null && offer.remaining > 0,
            ) { Text(Strings.get("settings.purchase.share.button")) }
        }
    }
    // This note shows only when remaining is exactly 0, and it reuses the same string as the
    // LIMIT_REACHED outcome.
    if (offer.remaining == 0) {
        Text(
            Strings.get("settings.purchase.share.full"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (BillingStore.busy == BillingStore.Busy.SHARING) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(Strings.get("settings.purchase.share.running"), style = MaterialTheme.typography.bodySmall)
        }
    }
    ShareOutcomeText()

    // The confirm button clears confirming before launching the share, so the dialog closes at
    // once. The share uses the sourceId and target id captured from this composition's offer and
    // account.
    confirming?.let { a ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text(Strings.get("settings.purchase.share.confirm.title", a.displayName)) },
            text = {
                Text(
                    Strings.get("settings.purchase.share.confirm.body",
                        a.displayName, offer.limit, offer.remaining)
                )
            },
            confirmButton = {
                TextButton(onClick = { confirming = null; scope.launch { BillingStore.share(offer.sourceId, a.id) } }) {
                    Text(Strings.get("settings.purchase.share.confirm.button"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = null }) {
                    Text(Strings.get("purchase.cancel"))
                }
            },
        )
    }
}

/** The message after a share attempt, drawn from the outcome enum; failures
 *  use the error colour. */
@Composable
private fun ShareOutcomeText() {
    // With no recorded share outcome, the function returns before drawing anything.
    val outcome = BillingStore.shareOutcome ?: return
    // The when is used as an expression over the enum, so it must be exhaustive; adding an outcome
    // value fails compilation until it is mapped here.
    val (key, error) = when (outcome) {
        // SHARED is the only outcome drawn in the primary colour; all others use the error colour.
        BillingStore.ShareOutcome.SHARED -> "settings.purchase.share.done" to false
        BillingStore.ShareOutcome.LIMIT_REACHED -> "settings.purchase.share.full" to true
        BillingStore.ShareOutcome.ALREADY_OWNED ->
            "settings.purchase.share.alreadyOwned" to true
        BillingStore.ShareOutcome.NOT_SHAREABLE ->
            "settings.purchase.share.notShareable" to true
        // The sign-in and offline messages share their keys with the restore outcomes below.
        BillingStore.ShareOutcome.NEEDS_SIGN_IN -> "purchase.problem.needsSignIn" to true
        BillingStore.ShareOutcome.OFFLINE -> "purchase.problem.offline" to true
    }
    Text(
        Strings.get(key),
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The result of a restore, under its button, drawn from the outcome enum;
 *  failures use the error colour. */
@Composable
fun RestoreOutcomeText() {
    // As with shares, a null outcome draws nothing.
    val outcome = BillingStore.restoreOutcome ?: return
    val (key, error) = when (outcome) {
        BillingStore.RestoreOutcome.RESTORED -> "purchase.restore.done" to false
        // Finding nothing to restore is treated as a normal result and drawn in the primary
        // colour, not as an error.
        BillingStore.RestoreOutcome.NOTHING_TO_RESTORE -> "purchase.restore.nothing" to false
        BillingStore.RestoreOutcome.NEEDS_SIGN_IN -> "purchase.problem.needsSignIn" to true
        BillingStore.RestoreOutcome.OFFLINE -> "purchase.problem.offline" to true
    }
    Text(
        Strings.get(key),
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The status line: the state, and for an active trial how many days are
 *  left. */
fun purchaseStatusText(e: Entitlements): String = when (val s = e.state) {
    // Each state maps to its own string key. Only TrialActive passes an argument, daysRemaining,
    // into the formatted text.
    Entitlements.State.Purchased -> Strings.get("settings.purchase.status.purchased")
    is Entitlements.State.TrialActive ->
        Strings.get("settings.purchase.status.trialActive", s.daysRemaining)
    Entitlements.State.TrialExpired -> Strings.get("settings.purchase.status.trialExpired")
    Entitlements.State.TrialAvailable -> Strings.get("settings.purchase.status.trialAvailable")
}
