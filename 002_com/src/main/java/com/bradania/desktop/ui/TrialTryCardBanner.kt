/*
 * Renders a dismissible library banner that, during an active trial, offers buttons to try the
 * reader's ink or split mode. TrialTryCardBanner asks TrialTryCard for a card from the onboarding
 * flag, the trial entitlement, the window size and the checklist display. It then hands that card
 * to TrialTryCardView with three callbacks. A tap on Ink or Split goes through openTryCardFeature,
 * which records the tap, picks the matching open request and opens either a library paper or the
 * sample. TrialTryCard handles shown, tapped and dismissed tracking.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.zotero.reader.NextOpenRequest
import com.bradania.zotero.reader.SplitOpenRequest
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The trial guided-first-use card: offers to open the reader in ink or split
 * mode. Whether it shows also depends on the getting-started checklist's
 * state — see [firstStepsDisplayNow].
 */
@Composable
fun TrialTryCardBanner(
    library: DesktopLibrary,
    compactWindow: Boolean,
    onOpenPaper: (ZoteroClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
) {
    // The four inputs are passed positionally, so their order must match TrialTryCard.card's
    // parameters. The card is recomputed each time this function recomposes.
    val card = TrialTryCard.card(
        AppPrefs.onboardingDone,
        BillingStore.entitlements.state is Entitlements.State.TrialActive,
        compactWindow,
        firstStepsDisplayNow(library),
    )
    // Returning here, before the LaunchedEffect, means noteShown runs only when a card is actually
    // rendered.
    if (card == null) return

    // Records the card as shown once it enters composition.
    LaunchedEffect(Unit) { TrialTryCard.noteShown() }

    // Each lambda captures the library and both open callbacks, so the view receives only plain
    // callbacks and does not need the library.
    TrialTryCardView(
        card = card,
        onInk = { openTryCardFeature(library, onOpenPaper, onOpenSample, Analytics.TryCardFeature.INK) },
        onSplit = { openTryCardFeature(library, onOpenPaper, onOpenSample, Analytics.TryCardFeature.SPLIT) },
        onDismiss = { TrialTryCard.dismiss() },
    )
}

/** The getting-started checklist's display for the current state, or null
 *  when the checklist isn't showing. */
@Composable
fun firstStepsDisplayNow(library: DesktopLibrary): FirstStepsChecklist.Display? {
    // When showsNow rejects the welcome flag, the terms flag and whether an account is signed in,
    // the function returns null without reading the checklist's progress.
    if (!FirstStepsChecklist.showsNow(
            AppPrefs.welcomeDone,
            AppPrefs.termsAccepted,
            library.signedInAccountId != null,
        )
    ) return null
    return FirstStepsChecklist.Rule.display(FirstStepsChecklist.progress)
}

/**
 * Lays out a tinted, rounded panel with a header row (icon, title, close button) above a wrapping
 * row of feature buttons. card.showsInk and card.showsSplit control which feature buttons appear.
 */
@Composable
fun TrialTryCardView(
    card: TrialTryCard.Card,
    onInk: () -> Unit,
    onSplit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once so the icon tint and the background share the theme's primary colour; the
    // background uses it at 10% alpha.
    val primary = MaterialTheme.colorScheme.primary
    // The padding before background sets the margin outside the tint, and the padding after it
    // insets the content inside the tint. Swapping their order would move where the tint begins.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 4.dp)
            .background(primary.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(start = 10.dp, top = 2.dp, bottom = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = primary,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                Strings.get("library.try_card.title"),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes all leftover width, which pushes the close button to the
            // end of the row.
            Spacer(Modifier.weight(1f))
            // The close icon has no contentDescription; the "common.close" text is given to
            // IconTip instead.
            IconTip(Strings.get("common.close")) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
        }
        // Wraps the buttons onto further lines when the window is narrow.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 26.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // If both flags are false, the FlowRow is empty and only the header row shows.
            if (card.showsInk) {
                TryButton(Icons.Outlined.Draw, Strings.get("library.try_card.ink"), onInk)
            }
            if (card.showsSplit) {
                TryButton(Icons.Outlined.VerticalSplit, Strings.get("library.try_card.split"), onSplit)
            }
        }
    }
}

@Composable
private fun TryButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // A 28 dp minimum height and 2 dp vertical padding make these buttons smaller than Material
    // 3's default Button.
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 28.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
    ) {
        // The icon has no description because the label text next to it names the button.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Opens the reader on the tapped feature: with the paper that
 * [TrialTryCard.lastOwnPaperId] picks from the library, or with the sample
 * document via [onOpenSample] when there is none.
 */
private fun openTryCardFeature(
    library: DesktopLibrary,
    onOpenPaper: (ZoteroClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
    feature: Analytics.TryCardFeature,
) {
    // The tap is noted before any navigation, so it is recorded whether a paper or the sample ends
    // up opening.
    TrialTryCard.noteTapped(feature)
    // Any feature other than INK maps to SplitOpenRequest.
    val request: NextOpenRequest =
        if (feature == Analytics.TryCardFeature.INK) InkOpenRequest else SplitOpenRequest
    // Only the ids of the library's documents are passed in; lastOwnPaperId chooses among them or
    // returns null.
    val lastPaperId = TrialTryCard.lastOwnPaperId(library.documents.map { it.id })
    // The chosen id is resolved back to its document by a linear search. If no document has that
    // id, lastPaper is null and the sample opens instead. For example, ids [a, b] with b returned
    // opens document b.
    val lastPaper = lastPaperId?.let { id -> library.documents.firstOrNull { it.id == id } }
    if (lastPaper != null) {
        onOpenPaper(lastPaper, request)
    } else {
        onOpenSample(request)
    }
}
