/*
 * Renders the What's New highlights, either inside a modal dialog or as bare content. Each card
 * becomes a row whose icon, title and body come from `DesktopWhatsNew`. A row may add a
 * device-layout button, and while the guide is live it adds a learn-more link that records
 * analytics before opening the card's guide page. The card list scrolls once it passes 460dp, and
 * a positive `more` count adds a trailing line. `whatsNewAtLaunch` stands apart from the UI: it
 * passes the last-seen marker and the desktop catalog to `WhatsNew.atLaunch`, which decides what
 * the launch shows.
 */
package com.bradania.desktop.ui.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DeviceRoles
import com.bradania.mendeley.help.WhatsNew
import com.bradania.mendeley.help.WhatsNewCard
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * "What's New" modal: one feature highlight row per card, plus a count of
 * the cards not shown. Copy and icons come from [DesktopWhatsNew].
 *
 * Buttons: a guide link (only when the guide is live) and a close button.
 */
@Composable
fun WhatsNewDialog(
    cards: List<WhatsNewCard>,
    more: Int = 0,
    onClose: () -> Unit,
) {
    // Clicking outside or pressing escape calls the same onClose as the close button.
    Dialog(onDismissRequest = onClose) {
        // The modal reuses the same content composable, so it looks identical to the bare version.
        WhatsNewContent(cards = cards, more = more, onClose = onClose)
    }
}

/**
 * Content without the Dialog wrapper, so it can be placed somewhere other than a modal.
 */
@Composable
fun WhatsNewContent(
    cards: List<WhatsNewCard>,
    more: Int = 0,
    onClose: () -> Unit,
) {
    // The card is capped at 560dp wide, and its height depends on the scrolling list inside.
    Surface(
        shape = MaterialTheme.shapes.large,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
        modifier = Modifier.widthIn(max = 560.dp),
    ) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.Start) {
            Text(Strings.get("help.whatsNew.title"), style = MaterialTheme.typography.titleLarge)
            Text(
                Strings.get("help.whatsNew.subtitle"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
            // `heightIn` comes before `verticalScroll`, so the viewport is limited to 460dp and
            // anything taller scrolls inside it instead of growing the dialog.
            Column(
                Modifier
                    .padding(top = 16.dp)
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Rows follow the order of `cards`; an empty list leaves only the count line, if
                // any.
                cards.forEach { card -> WhatsNewRow(card) }
                // Zero or a negative count shows no line; a positive count is passed to the string
                // as its argument.
                if (more > 0) {
                    Text(
                        Strings.get("help.whatsNew.moreCount", more),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (DesktopGuide.live) {
                    // This guide link always opens the whats-new page at its windows anchor,
                    // whichever cards are shown.
                    TextButton(onClick = { DesktopGuide.open("whats-new", "windows") }) {
                        Text(Strings.get("help.whatsNew.moreInGuide"))
                    }
                }
                // The weighted spacer pushes the close button to the right edge whether or not the
                // guide button is present.
                Spacer(Modifier.weight(1f))
                // Got it calls the same `onClose` as dismissing the dialog.
                Button(onClick = onClose) { Text(Strings.get("help.whatsNew.gotIt")) }
            }
        }
    }
}

/**
 * One card row: a tinted icon tile on the left, and a column of title, body and optional actions
 * taking the rest of the width.
 */
@Composable
private fun WhatsNewRow(card: WhatsNewCard) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // The tile is 40dp square, and 9dp of padding on each side leaves a 22dp icon.
        Surface(
            color = MaterialTheme.colorScheme.primaryContainer,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.size(40.dp),
        ) {
            // The icon has no content description because the title next to it already says what
            // the card is.
            Icon(
                DesktopWhatsNew.icon(card),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.padding(9.dp),
            )
        }
        // The weighted column takes the width left after the tile, so long text wraps instead of
        // pushing the row wider.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                Strings.get(DesktopWhatsNew.titleKey(card)),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                Strings.get(DesktopWhatsNew.bodyKey(card)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only cards whose action is exactly "device_layout" get the button; any other action
            // value adds nothing to the row.
            if (card.action == "device_layout") DeviceLayoutButton()
            // Each card's guide link is hidden with the dialog's own guide button, so no row links
            // to a guide that is not live.
            if (DesktopGuide.live) {
                // The card open is recorded in analytics before the guide page opens.
                TextButton(
                    onClick = {
                        Analytics.whatsNewCardOpened(card.id)
                        DesktopGuide.open(card.slug, card.anchor)
                    },
                    modifier = Modifier.padding(start = 0.dp),
                ) { Text(Strings.get("help.whatsNew.learnMore")) }
            }
        }
    }
}

/**
 * The `device_layout` card action: applies the device layout defaults and
 * stays disabled once they have been applied.
 */
@Composable
private fun DeviceLayoutButton() {
    // Read once per composition of this button; the enabled state and label follow whatever
    // AppPrefs reports when this recomposes.
    val applied = AppPrefs.deviceLayoutApplied
    // Once `deviceLayoutApplied` reports true, the button is disabled and a second apply cannot
    // start from here.
    OutlinedButton(
        onClick = { DeviceRoles.applyLayoutDefaults() },
        enabled = !applied,
        modifier = Modifier.padding(top = 4.dp),
    ) {
        // The label switches to the done wording under the same `applied` check as the enabled
        // state.
        Text(
            Strings.get(
                if (applied) "settings.deviceLayout.done" else "settings.deviceLayout",
            ),
        )
    }
}

/** Decides what to show at launch from the last-seen marker and the desktop catalog. */
fun whatsNewAtLaunch(lastSeen: Int?): WhatsNew.Launch =
    WhatsNew.atLaunch(lastSeen, DesktopWhatsNew.catalogFor())
