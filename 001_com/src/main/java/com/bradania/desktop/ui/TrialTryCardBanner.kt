/*
 * Shows a dismissible trial card in the library with up to three try buttons: ink, search and
 * export. Two public entry points feed one private composable. The signed-in one passes the
 * library's documents and the first-steps checklist display, and the signed-out one passes no
 * documents and no search callback. The private composable asks TrialTryCard.card whether to show
 * the card and which buttons to include, records one shown event, and wires each tap to analytics.
 * Ink and export open the last own paper found among the documents, or a sample when none is
 * found.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.onboarding.FirstStepsChecklist
import com.bradania.mendeley.onboarding.TrialTryCard
import com.bradania.mendeley.reader.ExportOpenRequest
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.zotero.reader.NextOpenRequest
import com.bradania.mendeley.ui.AppPrefs

@Composable
fun TrialTryCardBanner(
    library: DesktopLibrary,
    onOpenPaper: (MendeleyClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
    onSearch: () -> Unit,
) {
    // The checklist display is worked out here, during composition, so the card decision below
    // sees the current checklist state.
    TrialTryCardBanner(
        documents = library.documents,
        firstStepsCard = firstStepsDisplayNow(library),
        onOpenPaper = onOpenPaper,
        onOpenSample = onOpenSample,
        onSearch = onSearch,
    )
}

@Composable
fun SignedOutTrialTryCardBanner(onOpenSample: (NextOpenRequest) -> Unit) {
    // With an empty document list, openTrialTryCard can never find a paper, so ink and export
    // always fall back to the sample. Routing onOpenPaper to onOpenSample keeps even that
    // unreachable branch on the sample path.
    TrialTryCardBanner(
        documents = emptyList(),
        firstStepsCard = null,
        onOpenPaper = { _, request -> onOpenSample(request) },
        onOpenSample = onOpenSample,
        onSearch = null,
    )
}

@Composable
private fun TrialTryCardBanner(
    documents: List<MendeleyClient.RemoteDocument>,
    firstStepsCard: FirstStepsChecklist.Display?,
    onOpenPaper: (MendeleyClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
    onSearch: (() -> Unit)?,
) {
    // The fourth argument tells the card whether a search callback exists. When card returns null,
    // the banner renders nothing and no shown event is recorded.
    val card = TrialTryCard.card(
        AppPrefs.onboardingDone,
        BillingStore.entitlements.state is Entitlements.State.TrialActive,
        firstStepsCard,
        onSearch != null,
    ) ?: return
    // The Unit key makes this run once each time the card enters composition, not on every
    // recomposition, so shown is counted once per appearance.
    LaunchedEffect(Unit) { TrialTryCard.noteShown() }
    TrialTryCardView(
        card = card,
        onInk = {
            openTrialTryCard(documents, onOpenPaper, onOpenSample, Analytics.TryCardFeature.INK, InkOpenRequest)
        },
        onSearch = {
            TrialTryCard.noteTapped(Analytics.TryCardFeature.SEARCH)
            onSearch?.invoke()
        },
        onExport = {
            openTrialTryCard(documents, onOpenPaper, onOpenSample, Analytics.TryCardFeature.EXPORT, ExportOpenRequest)
        },
        onDismiss = { TrialTryCard.dismiss() },
    )
}

@Composable
fun firstStepsDisplayNow(library: DesktopLibrary): FirstStepsChecklist.Display? {
    // The third argument is true only when stored tokens exist for the library's profile.
    val showsNow = FirstStepsChecklist.showsNow(
        AppPrefs.welcomeDone,
        AppPrefs.termsAccepted,
        AccountStore.tokens(library.profileId) != null,
    )
    if (!showsNow) return null
    return FirstStepsChecklist.Rule.display(FirstStepsChecklist.progress)
}

@Composable
fun TrialTryCardView(
    card: TrialTryCard.Card,
    onInk: () -> Unit,
    onSearch: () -> Unit,
    onExport: () -> Unit,
    onDismiss: () -> Unit,
) {
    val tint = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 4.dp)
            .background(tint.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .padding(start = 10.dp, top = 2.dp, bottom = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.AutoAwesome, null, modifier = Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
            Text(Strings.get("library.try_card.title"), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            IconTip(Strings.get("common.close")) {
                IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, contentDescription = null) }
            }
        }
        // The 26dp start padding lines the buttons up under the title text, past the 18dp icon and
        // its 8dp spacer.
        TryButtonsLayout(modifier = Modifier.fillMaxWidth().padding(start = 26.dp, end = 8.dp)) {
            if (card.showsInk) {
                TryButton(Icons.Outlined.Draw, Strings.get("library.try_card.ink"), onInk)
            }
            if (card.showsSearch) {
                TryButton(Icons.Outlined.Search, Strings.get("library.try_card.search"), onSearch)
            }
            if (card.showsExport) {
                TryButton(Icons.Outlined.Share, Strings.get("library.try_card.export"), onExport)
            }
        }
    }
}

@Composable
private fun TryButtonsLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Places the buttons left to right and wraps onto a new line when the width runs out.
    val policy = remember {
        // The gap is converted inside the measure scope, so it follows the current density rather
        // than being fixed when the policy is remembered.
        MeasurePolicy { measurables, constraints ->
            val gap = 6.dp.roundToPx()
            // Zeroing only the minimums lets each button take its natural size while still capping
            // it at the available width.
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            val positions = ArrayList<IntOffset>(placeables.size)
            var x = 0
            var y = 0
            var lineHeight = 0
            var rowWidth = 0
            placeables.forEach { placeable ->
                if (x > 0 && x + placeable.width > constraints.maxWidth) {
                    x = 0
                    y += lineHeight + gap
                    lineHeight = 0
                }
                positions += IntOffset(x, y)
                // rowWidth tracks the widest line without its trailing gap. In the example above
                // it is 246, not 300.
                rowWidth = maxOf(rowWidth, x + placeable.width)
                x += placeable.width + gap
                lineHeight = maxOf(lineHeight, placeable.height)
            }
            // With no children this is 0, which the coercion below lifts to the minimum height.
            val height = y + lineHeight
            layout(
                rowWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
                height.coerceIn(constraints.minHeight, constraints.maxHeight),
            ) {
                placeables.forEachIndexed { index, placeable -> placeable.placeRelative(positions[index]) }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

@Composable
private fun TryButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 28.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
    ) {
        Icon(icon, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
    }
}

/**
 * Records the tap before choosing a target, so analytics counts it whichever document opens.
 */
private fun openTrialTryCard(
    documents: List<MendeleyClient.RemoteDocument>,
    onOpenPaper: (MendeleyClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
    feature: Analytics.TryCardFeature,
    request: NextOpenRequest,
) {
    TrialTryCard.noteTapped(feature)
    // Only ids are handed over, and the result is then matched back to a document. An id that
    // matches nothing in the list falls through to the sample.
    val lastId = TrialTryCard.lastOwnPaperId(documents.map { it.id })
    val doc = lastId?.let { id -> documents.firstOrNull { it.id == id } }
    if (doc != null) onOpenPaper(doc, request) else onOpenSample(request)
}
