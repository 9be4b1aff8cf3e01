package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bradania.desktop.family.familyNoticeNow
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.ui.help.DesktopGuide
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.help.Guide
import com.bradania.mendeley.onboarding.RoleSurvey
import com.bradania.mendeley.onboarding.TrialTryCard
import com.bradania.mendeley.ui.AppPrefs

/** Desktop view over the shared [RoleSurvey] state. Shows nothing until
 *  the what's-new decision for this launch is known
 *  (HintCenter.whatsNewThisLaunch != null). */
@Composable
fun RoleSurveyCard(anotherCardUp: Boolean, paperOpen: Boolean) {
    // Waits until the what's-new card's decision has resolved this launch
    // (shown or not).
    val whatsNew = HintCenter.whatsNewThisLaunch ?: return
    // Hidden while a paper is open.
    if (paperOpen) return
    // What's new counts as another card up, so the survey yields to it as well; a null phase means
    // nothing is shown.
    val phase = RoleSurvey.phase(anotherCardUp || whatsNew)
        ?: return

    // Keyed on phase, so noteShown runs once each time the card enters Ask, not on every
    // recomposition.
    LaunchedEffect(phase) {
        if (phase == RoleSurvey.Phase.Ask) RoleSurvey.noteShown()
    }

    RoleSurveyView(
        phase = phase,
        // Tips are resolved only for the Thanks phase.
        tips = (phase as? RoleSurvey.Phase.Thanks)?.let { shownTips(it.role) }.orEmpty(),
        onAnswer = RoleSurvey::answer,
        onSkip = RoleSurvey::skip,
        onDismiss = RoleSurvey::dismiss,
        onCloseThanks = RoleSurvey::closeThanks,
        onTip = { tip -> DesktopGuide.open(tip.slug, tip.anchor) },
    )
}

/** Tells [RoleSurvey] that another card (or what's new) is up while the
 *  survey is not over yet. */
@Composable
fun RoleSurveyWaits(anotherCardUp: Boolean) {
    // Only a true decision counts; null (undecided) and false both leave the survey free.
    val waiting = anotherCardUp || HintCenter.whatsNewThisLaunch == true
    LaunchedEffect(waiting) {
        // Re-runs only when waiting flips, and reports nothing once the survey is over.
        if (waiting && !RoleSurvey.isOver) RoleSurvey.noteAnotherCardUp()
    }
}

/** True while some other one-time card is up: First Steps, the trial card
 *  or the family notice. Always false once the role survey is over. */
@Composable
fun anotherOneTimeCardIsUp(library: DesktopLibrary, paperOpen: Boolean): Boolean {
    // Checked first so none of the other card lookups run once the survey is over.
    if (RoleSurvey.isOver) return false
    val firstSteps = firstStepsDisplayNow(library)
    // First Steps wins outright; its result is then passed on so the trial card can defer to it.
    if (firstSteps != null) return true
    val tryCard = TrialTryCard.card(AppPrefs.onboardingDone,
        BillingStore.entitlements.state is Entitlements.State.TrialActive,
        firstSteps)
    // The family notice is asked with the same blocking rule it uses when shown, so this answer
    // matches what is on screen.
    return tryCard != null ||
        familyNoticeNow(familyNoticeBlocked(library), paperOpen) != null
}

/** The family notice is held while First Steps is shown or the role
 *  survey holds today. */
fun familyNoticeBlocked(library: DesktopLibrary): Boolean =
    firstStepsShownNow(library) || RoleSurvey.holdsToday


/** The tips shown for [role]; empty while the desktop guide is not live. */
fun shownTips(role: RoleSurvey.Role): List<RoleSurvey.Tip> {
    // The guide is not queried at all while not live, so Thanks shows no lead line and no links.
    if (!DesktopGuide.live) return emptyList()
    // One Offered instance serves every slug check for this call.
    val offered = Guide.Offered()
    return RoleSurvey.tips(role) { slug -> offered.shows(slug) }
}

/** The locale key naming a tip; the cross-paper tip borrows the page
 *  title. */
fun tipTitleKey(tip: RoleSurvey.Tip): String =
    when (tip) {
        // This tip has no guide page of its own, so its label uses the cross-paper tab title.
        RoleSurvey.Tip.ACROSS_PAPERS -> "crosspaper.tab"
        else -> "guide.page.${tip.slug}"
    }

/** The role card's display states, without effects: [RoleSurveyCard]
 *  supplies the phase and callbacks. */
@Composable
fun RoleSurveyView(
    phase: RoleSurvey.Phase,
    tips: List<RoleSurvey.Tip>,
    onAnswer: (RoleSurvey.Role) -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
    onCloseThanks: () -> Unit,
    onTip: (RoleSurvey.Tip) -> Unit,
) {
    val thanks = phase is RoleSurvey.Phase.Thanks
    val tint = MaterialTheme.colorScheme.primary
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 4.dp)
            // Tinted background instead of a border.
            .background(tint.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(start = 10.dp, top = 2.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (thanks) Icons.Outlined.CheckCircle else Icons.Outlined.PersonSearch,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                Strings.get(if (thanks) "profile.role.thanks" else "profile.role.title"),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            IconTip(Strings.get("common.close")) {
                // The same close button ends the card differently by phase: closeThanks after an
                // answer, dismiss before one.
                IconButton(onClick = if (thanks) onCloseThanks else onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = null,
                        modifier = Modifier.size(18.dp))
                }
            }
        }

        Column(
            Modifier.fillMaxWidth().padding(start = 26.dp, end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            when (phase) {
                // The when is exhaustive over the phases, so a new phase will not compile here
                // until it has a view.
                RoleSurvey.Phase.Ask -> Question(onAnswer, onSkip)
                is RoleSurvey.Phase.Thanks -> Thanks(tips, onTip)
            }
        }
    }
}

// Answer buttons: as many columns as fit the card's width.
private val ANSWER_WIDTH = 120.dp
private val ANSWER_GAP = 8.dp

@Composable
private fun Question(onAnswer: (RoleSurvey.Role) -> Unit, onSkip: () -> Unit) {
    // maxWidth is the card's own inner width, so the column count follows the side panel's size.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // "Not now" (null key) is a last entry in a quieter content colour.
        val items: List<Pair<String?, () -> Unit>> =
            RoleSurvey.Role.entries.map { role -> role.titleKey to { onAnswer(role) } } +
                (null to onSkip)
        // Adding one gap to both sides counts n buttons plus n-1 gaps: a 380dp card gives
        // (380+8)/(120+8) = 3.03, so three per row. The result is clamped to at least 1 so chunked
        // never gets zero, and to at most items.size.
        val perRow = (((maxWidth + ANSWER_GAP) / (ANSWER_WIDTH + ANSWER_GAP)).toInt())
            .coerceIn(1, items.size)
        Column(verticalArrangement = Arrangement.spacedBy(ANSWER_GAP)) {
            items.chunked(perRow).forEach { chunk ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ANSWER_GAP),
                ) {
                    chunk.forEach { (key, action) ->
                        val padding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        // A null key marks the skip entry; its label comes from profile.role.skip.
                        val skip = key == null
                        OutlinedButton(
                            onClick = action,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 32.dp),
                            colors = if (skip) ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ) else ButtonDefaults.outlinedButtonColors(),
                            contentPadding = padding,
                        ) {
                            Text(
                                Strings.get(key ?: "profile.role.skip"),
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Fill a short last row so the buttons keep their width.
                    repeat(perRow - chunk.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
    // The privacy note as its own small line.
    Text(
        Strings.get("profile.role.note"),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun Thanks(tips: List<RoleSurvey.Tip>, onTip: (RoleSurvey.Tip) -> Unit) {
    // With no tips, the thanks phase shows only the header row.
    if (tips.isEmpty()) return
    Text(
        Strings.get("profile.role.thanks.lead"),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    tips.forEach { tip ->
        TextButton(
            onClick = { onTip(tip) },
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
        ) {
            Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null,
                modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            // The label key comes from tipTitleKey, so the cross-paper tip reads differently from
            // guide pages.
            Text(Strings.get(tipTitleKey(tip)), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
