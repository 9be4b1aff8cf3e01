/*
 * Draws the purchase sheet shown while Paywall holds a context, picking its headline, feature
 * table and actions from BillingStore's entitlements and busy state and from the app session's
 * sign-in state. No state is held locally; everything is read from shared objects (Paywall,
 * BillingStore, EmailSignIn and the account session), so the dialog redraws as they change and
 * closes only through Paywall.dismiss. Clicks launch the suspend actions startTrial, purchase and
 * restore in a composition scope, and every sign-in goes through one lambda that records its
 * origin with Paywall and may start the trial when sign-in ends. The action area shows exactly one
 * of: nothing after purchase, a purchase wait, the email form, or the trial, buy and restore
 * controls.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.session.AppSession
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.EmailSignIn
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.PaywallContext
import com.bradania.zotero.billing.BradaniaAccount
import com.bradania.zotero.observability.Analytics
import com.bradania.mendeley.similar.ThemeSuggestions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tint for the shield icon in TrialNoChargeNote.
 */
private val NoChargeGreen = Color(0xFF3E8E4E)

/**
 * Keys of the paid rows, in display order: 15 entries with "ai" fifth. paidFeatures rewrites or
 * drops that entry before display; the rest are shown as they stand.
 */
val PAID_FEATURES: List<String> = listOf(
    "sync", "download", "readingMode", "translation", "ai", "split", "crossPaper",
    "watchFolder", "annotate", "writeback", "addPdf", "figures", "similar", "handwritingSearch", "sendNotes"
)

/**
 * Keys of the free rows; FeatureTable always shows all of them, after the paid rows and
 * unfiltered.
 */
val FREE_FEATURES: List<String> = listOf("readDownloaded", "reopen", "export", "archiveImport", "themes", "figurePanel", "sample")

@Composable
fun PaywallDialog(session: AppSession) {
    // With no paywall context there is nothing to show, so the dialog draws nothing and the caller
    // needs no separate visibility flag.
    val context = Paywall.context ?: return
    // Coroutines in this scope are cancelled when the dialog leaves the composition, which
    // includes the recomposition after Paywall.context turns null.
    val scope = rememberCoroutineScope()
    // Entitlements and busy are read once per composition and reused below, so every branch agrees
    // within one frame; the sign-in callback rereads entitlements because it runs later.
    val e = com.bradania.zotero.billing.BillingStore.entitlements
    val busy = com.bradania.zotero.billing.BillingStore.busy
    // Buttons that start a billing action are enabled only when neither the billing store nor
    // email sign-in is busy, so two flows cannot run at once.
    val idle = busy == null && !EmailSignIn.busy
    val mendeleySignedIn = session.isSignedIn()
    // Either a Mendeley session or a Bradania account counts as signed in for offering the trial;
    // only the Mendeley session hides the email form.
    val signedIn = mendeleySignedIn || BradaniaAccount.session != null
    // Once the Mendeley sign-in completes, any email sign-in still in progress is dropped so the
    // two flows do not both finish.
    LaunchedEffect(mendeleySignedIn) { if (mendeleySignedIn) EmailSignIn.cancel() }
    // Every sign-in button goes through this lambda so the paywall records which origin handed
    // off, which is what SheetSignIn uses to show its spinner and retry text.
    val signIn: (Analytics.SignInOrigin) -> Unit = { origin ->
        Paywall.handToSignIn(origin = origin)
        session.signIn(origin) { failure ->
            if (Paywall.signInEnded(failure) && com.bradania.zotero.billing.BillingStore.entitlements.state == Entitlements.State.TrialAvailable) {
                // The trial starts on its own after a successful sign-in, so the user does not
                // have to press a second button.
                scope.launch { startTrialAfterSignIn() }
            }
        }
    }
    // Sign-in depends only on the billing store and on a session sign-in already running; unlike
    // idle, an email sign-in in progress does not disable it.
    val canSignIn = busy == null && !session.signingIn
    // Outside taps and escape close the dialog only when idle or while waiting on an external
    // purchase; other busy states keep it open so an in-flight request is not orphaned.
    Dialog(onDismissRequest = {
        if (busy == null || busy == com.bradania.zotero.billing.BillingStore.Busy.AWAITING_PURCHASE) {
            Paywall.dismiss(closedOrUnlocked())
        }
    }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // With the platform default width turned off, the surface sets its own width, up to 560dp.
        Surface(modifier = Modifier.widthIn(max = 560.dp), shape = MaterialTheme.shapes.large, tonalElevation = 2.dp) {
            // The column scrolls because the feature table plus purchase controls can be taller
            // than a small window.
            Column(modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(headline(context, e), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Text(subline(context, e), style = MaterialTheme.typography.bodyMedium)
                // The short trial note sits under the headline; the detailed one is shown again
                // above the trial button further down.
                if (e.state == Entitlements.State.TrialAvailable) TrialNoChargeNote(detail = false)
                FeatureTable()
                HorizontalDivider()
                com.bradania.zotero.billing.BillingStore.problem?.let { Text(problemText(it), color = MaterialTheme.colorScheme.error) }
                // The branches are tried in order, so a purchase wait wins over the email form,
                // and the email form replaces the trial and buy controls until its stage clears or
                // the session signs in.
                if (e.state == Entitlements.State.Purchased) {
                    // nothing to offer once purchased
                } else if (busy == com.bradania.zotero.billing.BillingStore.Busy.AWAITING_PURCHASE) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(Strings.get("purchase.buy.waiting.title"), style = MaterialTheme.typography.titleSmall)
                            Text(Strings.get("purchase.buy.waiting.body"), style = MaterialTheme.typography.bodySmall)
                        }
                        // Cancelling the wait leaves the dialog open; only the Cancel row at the
                        // bottom also dismisses.
                        TextButton(onClick = com.bradania.zotero.billing.BillingStore::cancelWaiting) { CancelWaitingLabel() }
                    }
                } else if (EmailSignIn.stage != null && !mendeleySignedIn) {
                    EmailSignInForm()
                } else {
                    // The trial block comes first, and the buy block after it is always drawn in
                    // this branch, so a trial offer shows both.
                    if (e.state == Entitlements.State.TrialAvailable) {
                        TrialNoChargeNote(detail = true)
                        if (signedIn) {
                            // Shown when signed in by either route, and disabled while any billing
                            // or email flow is busy.
                            Button(onClick = { scope.launch { startTrial() } }, modifier = Modifier.fillMaxWidth(), enabled = idle) { StartTrialLabel() }
                        } else {
                            Text(Strings.get("purchase.trial.signInReason"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The trial needs an account, so signed-out users get a sign-in button
                            // that starts the trial on success in place of a start-trial button.
                            SheetSignIn(session, Analytics.SignInOrigin.TRIAL, Strings.get("purchase.trial.signInAndStart", 14), primary = true, enabled = canSignIn, onClick = { signIn(Analytics.SignInOrigin.TRIAL) })
                            // The email route to the trial; it shares canSignIn with the sign-in
                            // button above, so both are disabled together.
                            EmailSignInLink(Analytics.EmailSignInOrigin.TRIAL, canSignIn)
                        }
                        Text(Strings.get("purchase.trial.disclosure", 14), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text(Strings.get("purchase.buy.title"), style = MaterialTheme.typography.titleMedium)
                    Text(Strings.get("purchase.buy.subtitle"), style = MaterialTheme.typography.bodySmall)
                    // The launch Job is discarded so the lambda fits the Unit-returning onClick.
                    val buy = { scope.launch { purchase() }; Unit }
                    // When a trial is on offer, buying is drawn as the secondary, outlined action
                    // so the trial stays the primary choice.
                    if (e.state == Entitlements.State.TrialAvailable) OutlinedButton(onClick = buy, modifier = Modifier.fillMaxWidth(), enabled = idle) { BuyTrialLabel() }
                    else Button(onClick = buy, modifier = Modifier.fillMaxWidth(), enabled = idle) { BuyLabel() }
                    if (!signedIn) {
                        // This sign-in button is secondary and shows only when signed out; during
                        // a trial offer it sits below the trial's own sign-in button with a
                        // different origin, so their spinners and retry text stay apart.
                        SheetSignIn(session, Analytics.SignInOrigin.PAYWALL, Strings.get("welcome.signin"), primary = false, enabled = canSignIn, onClick = { signIn(Analytics.SignInOrigin.PAYWALL) })
                        // During the trial offer the email link is already shown in the trial
                        // block, so it is added here only otherwise to avoid showing it twice.
                        if (e.state != Entitlements.State.TrialAvailable) EmailSignInLink(Analytics.EmailSignInOrigin.PURCHASE, canSignIn)
                    }
                    Text(Strings.get("purchase.buy.footer"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // As with buy, the launched Job is dropped so the lambda returns Unit, and
                    // restore's own result is not used here.
                    TextButton(onClick = { scope.launch { restore() }; Unit }, enabled = idle) { RestoreLabel() }
                    RestoreOutcomeText()
                    Text(Strings.get("purchase.restore.footer"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Legal links and the Cancel row are drawn in every state, including after
                // purchase.
                LegalLinksRow(modifier = Modifier.fillMaxWidth())
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // Cancel always closes, even while busy, and first stops any purchase wait so
                    // no stale wait is left behind.
                    TextButton(onClick = { com.bradania.zotero.billing.BillingStore.cancelWaiting(); Paywall.dismiss(closedOrUnlocked()) }) { CancelLabel() }
                }
            }
        }
    }
}

/**
 * Shield icon with the no-charge title; detail = true enlarges the title and adds the detail line,
 * while false gives the short form used under the headline.
 */
@Composable
private fun TrialNoChargeNote(detail: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.VerifiedUser, contentDescription = null, tint = NoChargeGreen, modifier = Modifier.size(20.dp))
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(Strings.get("purchase.trial.noCharge.title"), style = if (detail) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            if (detail) Text(Strings.get("purchase.trial.noCharge.detail", 14), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Begins the email flow with its origin; once EmailSignIn.stage turns non-null, PaywallDialog
 * swaps the action area for EmailSignInForm.
 */
@Composable
private fun EmailSignInLink(origin: Analytics.EmailSignInOrigin, enabled: Boolean) {
    TextButton(onClick = { EmailSignIn.begin(origin) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { EmailSignInLinkLabel() }
}

/**
 * Draws one sign-in button in one of three states: in progress for its own origin (spinner and
 * cancel), failed (problem text above and a Retry label), or plain with the given label; primary
 * picks a filled or an outlined button.
 */
@Composable
private fun SheetSignIn(session: AppSession, origin: Analytics.SignInOrigin, label: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // A failure is tracked per origin, so only the button whose sign-in failed switches to retry
    // text.
    val failed = Paywall.signInFailure(origin) != null
    if (failed) SignInProblemText(session)
    when {
        // The spinner appears only on the button whose origin started the sign-in; the other
        // sign-in button keeps its label.
        session.signingIn && Paywall.signingInFrom == origin -> {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(Strings.get("welcome.signin.waiting"), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                // Cancelling stops the session sign-in; the button returns to its label on the
                // next recomposition once signingIn is false.
                TextButton(onClick = session::cancelSignIn) { CancelSignInLabel() }
            }
        }
        else -> {
            val text = if (failed) Strings.get("common.retry") else label
            if (primary) Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
            else OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
        }
    }
}

/**
 * Closing reports UNLOCKED when entitlements already unlock features, so a close after a trial or
 * purchase is not logged as a plain close.
 */
private fun closedOrUnlocked(): Paywall.DismissOutcome =
    if (BillingStore.entitlements.isUnlocked) Paywall.DismissOutcome.UNLOCKED else Paywall.DismissOutcome.CLOSED

/**
 * The first true case wins: purchased, then the locked local-import case, then the trial state.
 * Days left round up: with 1.5 days left, (129,600,000 + 86,399,999) / 86,400,000 = 2; exactly one
 * day gives 1, and time already past gives 0 or below.
 */
private fun headline(context: PaywallContext, e: Entitlements): String = when {
    e.state == Entitlements.State.Purchased -> Strings.get("purchase.headline.purchased")
    // The local-import wording wins over the trial wording only while locked; once unlocked the
    // normal trial or purchase headline applies.
    context == PaywallContext.LOCAL_IMPORT && !e.isUnlocked -> Strings.get("purchase.headline.localImport")
    else -> when (val s = e.state) {
        is Entitlements.State.TrialActive -> Strings.get("purchase.headline.trialActive", (s.endsAt - e.now + 86_399_999L) / 86_400_000L)
        Entitlements.State.TrialExpired -> Strings.get("purchase.headline.trialExpired")
        else -> Strings.get("purchase.headline.trialOffer", 14)
    }
}

/**
 * Same case order as headline, so the headline and the subline always describe the same state.
 */
private fun subline(context: PaywallContext, e: Entitlements): String = when {
    e.state == Entitlements.State.Purchased -> Strings.get("purchase.sub.purchased")
    context == PaywallContext.LOCAL_IMPORT && !e.isUnlocked -> Strings.get("purchase.sub.localImport")
    else -> when (e.state) {
        is Entitlements.State.TrialActive -> Strings.get("purchase.sub.trialActive")
        Entitlements.State.TrialExpired -> Strings.get("purchase.sub.trialExpired")
        else -> Strings.get("purchase.sub.trialOffer")
    }
}

/**
 * The when is an expression over the whole Problem enum, so a new Problem value stops compiling
 * until it is given a string id here.
 */
private fun problemText(problem: BillingStore.Problem): String = Strings.get(when (problem) {
    BillingStore.Problem.NEEDS_SIGN_IN -> "purchase.problem.needsSignIn"
    BillingStore.Problem.OFFLINE -> "purchase.problem.offline"
    BillingStore.Problem.TRIAL_FAILED -> "purchase.problem.trialFailed"
    BillingStore.Problem.CHECKOUT_UNAVAILABLE -> "purchase.problem.checkoutUnavailable"
    BillingStore.Problem.ALREADY_OWNED -> "purchase.problem.alreadyOwned"
    BillingStore.Problem.BROWSER -> "purchase.problem.browser"
    BillingStore.Problem.NOT_CONFIRMED -> "purchase.problem.notConfirmed"
})

/**
 * Only the "ai" entry varies: ALL keeps "ai", PASSAGES swaps in "ai.related", and null drops it.
 * Example: a PASSAGES row yields 15 keys with "ai.related" fifth; a null row yields 14.
 */
fun paidFeatures(aiRow: ThemeSuggestions.AIRow?): List<String> =
    PAID_FEATURES.mapNotNull { key ->
        if (key == "ai") when (aiRow) {
            ThemeSuggestions.AIRow.ALL -> key
            ThemeSuggestions.AIRow.PASSAGES -> "ai.related"
            null -> null
        } else key
    }

@Composable
private fun FeatureTable() {
    Text(Strings.get("purchase.feature.header"), style = MaterialTheme.typography.titleSmall)
    // Generative availability decides the ai row; when it is offered the passages check is skipped
    // altogether.
    val generative = DesktopOnDeviceAI.isOffered()
    // Passages are only loaded when generative AI is not offered, on the IO dispatcher to keep
    // loading off the UI thread; until then the value stays false.
    val passages by produceState(false, generative) { if (!generative) value = withContext(Dispatchers.IO) { passagesOfferAvailable() } }
    // purchaseRow turns the two flags into the ai row; while passages is still loading the table
    // is drawn as if it were false and redraws once produceState sets the value.
    val paid = paidFeatures(ThemeSuggestions.purchaseRow(generative, passages))
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Feature keys map straight onto string ids, so each key in the lists needs a matching
        // "purchase.feature." entry.
        paid.forEach { f -> FeatureRow(Strings.get("purchase.feature.$f"), Strings.get("purchase.tag.paid"), paid = true) }
        FREE_FEATURES.forEach { f -> FeatureRow(Strings.get("purchase.feature.$f"), Strings.get("purchase.tag.free"), paid = false) }
    }
    Text(Strings.get("purchase.feature.footer"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The label takes the remaining width, so every tag lines up at the right edge; paid tags use the
 * secondary color and free ones the primary.
 */
@Composable
private fun FeatureRow(label: String, tag: String, paid: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(tag, style = MaterialTheme.typography.labelMedium, color = if (paid) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary)
    }
}
