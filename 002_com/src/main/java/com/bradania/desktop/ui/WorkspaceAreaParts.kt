/*
 * Supplies the small composables and helpers that surround the workspace panes. The split layout
 * reads its fraction from `AppPrefs` and writes drags and resets back there. The shelf strip reads
 * `Workspace` directly and drives it through show and close calls keyed by document id. The
 * missing-PDF flow is split in two. `PdfWhereaboutsDialog` only records each pick in the
 * `OpenGuideTally` and passes it on through `onChoice`. `doPdfWhereabouts` maps a choice to its
 * actual effect on the workspace, settings or guide.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.DesktopGuide
import com.bradania.desktop.workspace.OpenFailureWhereabouts
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.library.PdfWhereabouts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import java.io.File

/** How loud an inline message line is. */
enum class InlineMessageStyle { INFO, WARN }

/** A one-line message over the workspace with a dismiss button. */
@Composable
fun InlineMessageBar(
    style: InlineMessageStyle,
    message: String,
    dismissLabel: String,
    onDismiss: () -> Unit,
) {
    // Each style maps to a container colour with its matching on-colour: `INFO` uses the secondary
    // pair and `WARN` the tertiary pair, so the text keeps contrast under either theme.
    val colors = MaterialTheme.colorScheme
    val (background, text) = when (style) {
        InlineMessageStyle.INFO -> colors.secondaryContainer to colors.onSecondaryContainer
        InlineMessageStyle.WARN -> colors.tertiaryContainer to colors.onTertiaryContainer
    }
    Row(
        Modifier.fillMaxWidth().background(background).padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes the width left over after the dismiss button, so the button is
        // never squeezed. A long message is cut after two lines with an ellipsis.
        Text(message, Modifier.weight(1f), color = text, style = MaterialTheme.typography.bodyMedium,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = onDismiss) { Text(dismissLabel) }
    }
}

/** Sizes of the small square controls in pane headers. */
object AppLinearSize {
    /** A compact clickable tile. */
    val CompactButton: Dp = 32.dp

    /** The glyph inside such a tile. */
    val IconTileGlyph: Dp = 20.dp
}

/** The pointer shown over clickable controls. */
fun pointingHandIcon(): PointerIcon = PointerIcon.Hand

/** A box that opens files dropped on it: [onDrop] gets them and says whether it took them. */
@Composable
fun DropTarget(
    onDrop: (List<File>) -> Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The target is attached to the box that wraps `content` through `fileDrop`, so drops anywhere
    // over the content go to `onDrop`, and its Boolean result is passed through unchanged.
    val target = rememberFileDropTarget { files -> onDrop(files) }
    Box(modifier.fileDrop(target)) { content() }
}

/** A reorder state for a strip, tied to the composition; glides follow the e-ink setting. */
@Composable
fun <K : Any> rememberStripReorder(): StripReorder<K> {
    // The coroutine scope is tied to this composition, so glides launched by the reorder state are
    // cancelled when the strip leaves the screen.
    val scope = rememberCoroutineScope()
    // The glide test is a lambda, so `einkOptimized` is read each time it is asked. Toggling the
    // setting takes effect without rebuilding the remembered `StripReorder`.
    return remember(scope) { StripReorder<K>(scope) { !AppPrefs.einkOptimized } }
}

/** Lays the panes out along [direction] with the stored split, which dragging the divider changes. */
@Composable
fun SplitPanes(direction: SplitDirection, content: @Composable () -> Unit) {
    // Both panes get the same minimum size for this direction, so neither side can be dragged
    // below it.
    val paneMin = WindowLayout.paneMinDp(direction).dp
    // The fraction always comes from `AppPrefs`. Dragging stores each new fraction through
    // `updatePaneSplitFraction`, and a reset stores `DEFAULT_PANE_FRACTION`, so the split survives
    // restarts.
    SplitLayout(
        direction = direction,
        fraction = AppPrefs.paneSplitFraction,
        split = true,
        minFirst = paneMin,
        minSecond = paneMin,
        onFraction = AppPrefs::updatePaneSplitFraction,
        onReset = { AppPrefs.updatePaneSplitFraction(WindowLayout.DEFAULT_PANE_FRACTION) },
        modifier = Modifier.fillMaxSize(),
        content = content,
    )
}

/**
 * The open-paper shelf: one card per paper open in this session; a click shows it, the cross
 * closes it, and the last tile adds a paper when [onAddPaper] is given.
 */
@Composable
fun OpenShelfStrip(workspace: Workspace, direction: SplitDirection, onAddPaper: (() -> Unit)?, shown: Boolean) {
    // Strip height, card size and spacing all come from `OpenShelfLayout`, so the strip and its
    // cards stay in proportion.
    LazyRow(
        Modifier.fillMaxWidth().height(OpenShelfLayout.STRIP_HEIGHT_DP.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(OpenShelfLayout.CARD_SPACING_DP.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Items are keyed by `documentId`, so a card keeps its state when others are closed or
        // reordered. Lazy lists reject duplicate keys, so each document may appear only once on
        // the shelf.
        items(workspace.shelf.entries, key = { it.documentId }) { entry ->
            // The paper on the focused pane is marked.
            val current = workspace.paper(workspace.focused)?.documentId == entry.documentId
            // Clicking anywhere on the card brings that paper back through `showFromShelf`.
            OutlinedCard(
                Modifier.width(OpenShelfLayout.CARD_WIDTH_DP.dp).height(OpenShelfLayout.CARD_HEIGHT_DP.dp)
                    .clickable { workspace.showFromShelf(entry.documentId) },
            ) {
                Row(Modifier.fillMaxSize().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the primary colour only for the paper in the focused pane,
                    // and runs to at most three lines.
                    Text(entry.paper.title, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                        color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The close button consumes its own click, so closing a paper does not also
                    // trigger the card's show action.
                    IconButton(onClick = { workspace.closeFromShelf(entry.documentId) }) {
                        Icon(Icons.Outlined.Close, Strings.get("shelf.shortcuts.close"))
                    }
                }
            }
        }
        // When `onAddPaper` is null, no add tile is drawn; otherwise the tile is added after all
        // entries, so it always sits last.
        if (onAddPaper != null) {
            item {
                // The add tile's content description reuses the empty-workspace open string.
                IconButton(onClick = onAddPaper) { Icon(Icons.Outlined.Add, Strings.get("workspace.empty.open")) }
            }
        }
    }
}

/**
 * Asks where the PDF of a failed open may be: one row per way in of [whereabouts], each
 * recorded in [openGuide] before [onChoice] acts on it.
 */
@Composable
fun PdfWhereaboutsDialog(
    failure: Workspace.Loading.Failed,
    whereabouts: PdfWhereabouts.Guide,
    openGuide: Analytics.OpenGuideTally,
    onChoice: (Analytics.OpenGuideChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    // `pick` records the choice before calling `onChoice`, so the tally is updated even if the
    // handler then opens another window.
    val pick: (Analytics.OpenGuideChoice) -> Unit = { choice ->
        // The desktop guide is counted as opened; every other choice closes the tally.
        if (choice == Analytics.OpenGuideChoice.DESKTOP) openGuide.guideOpened() else openGuide.choose(choice)
        onChoice(choice)
    }
    // Dismissing by clicking outside or pressing escape calls `disappeared`, not `choose`. The
    // tally therefore keeps a dismissal apart from an explicit Later.
    AlertDialog(
        onDismissRequest = { openGuide.disappeared(); onDismiss() },
        title = { Text(Strings.get(PdfWhereabouts.TITLE_KEY)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(openFailureText(failure), style = MaterialTheme.typography.bodyMedium)
                // Rows appear in the order of `whereabouts.ways`, and each row is clickable across
                // the full width of the dialog.
                for (choice in whereabouts.ways) {
                    // The row is looked up from both the choice and the failure's cause, so the
                    // same way in can carry different words for different causes.
                    val row = PdfWhereabouts.row(choice, whereabouts.cause)
                    Column(Modifier.fillMaxWidth().clickable { pick(choice) }.padding(vertical = 6.dp)) {
                        // When the guide gives no title for a row, `fixKey` supplies one from the
                        // choice.
                        Text(Strings.get(row.titleKey ?: fixKey(choice)), style = MaterialTheme.typography.titleSmall)
                        // The detail line is drawn only when the row carries a detail key.
                        row.detailKey?.let {
                            Text(Strings.get(it), style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { pick(Analytics.OpenGuideChoice.LATER) }) {
                // The Later button goes through `pick` like any row, so it is recorded as the
                // `LATER` choice.
                Text(Strings.get(PdfWhereabouts.Words.LATER.key))
            }
        },
    )
}

/** The label of a fix-line way, which carries no words of its own in the guide. */
private fun fixKey(choice: Analytics.OpenGuideChoice): String = when (choice) {
    // Any choice other than these three falls through to the WebDAV setup label.
    Analytics.OpenGuideChoice.CHOOSE_FOLDER -> "linked.chooseFolder"
    Analytics.OpenGuideChoice.LOCATE -> "linked.locate"
    Analytics.OpenGuideChoice.RETRY -> "reader.retry"
    else -> "webdav.setUp"
}

/** Acts on the way in picked in the where-is-the-PDF dialog for [failure]. */
fun doPdfWhereabouts(
    choice: Analytics.OpenGuideChoice,
    workspace: Workspace,
    failure: Workspace.Loading.Failed,
    setUpWebDav: () -> Unit,
) {
    // Each choice maps to one action. `DESKTOP` rebuilds the row from the failure's cause through
    // `OpenFailureWhereabouts` and opens the guide only when that row names one. `OPEN_LOCAL`
    // opens nothing when `pickDocument` returns null.
    when (choice) {
        Analytics.OpenGuideChoice.WEBDAV -> setUpWebDav()
        // Settings open directly on the Sync category.
        Analytics.OpenGuideChoice.SETTINGS -> SettingsRequest.open(SettingsCategory.SYNC)
        Analytics.OpenGuideChoice.CHOOSE_FOLDER -> chooseLinkedBase(workspace)
        Analytics.OpenGuideChoice.LOCATE -> locateLinkedFile(workspace)
        // Retry hands the failed open back to the workspace to try again.
        Analytics.OpenGuideChoice.RETRY -> workspace.retryFailed()
        // A copy of the PDF on this computer opens in place of the missing one.
        Analytics.OpenGuideChoice.OPEN_LOCAL -> CompanionChooser.pickDocument()?.let { workspace.openFile(it) }
        // The guide page on getting the file onto this computer.
        Analytics.OpenGuideChoice.DESKTOP ->
            PdfWhereabouts.row(choice, OpenFailureWhereabouts.cause(failure)).guide?.let { DesktopGuide.open(it.slug, it.anchor) }
        // Later has no effect here, because the dialog's `pick` has already recorded it.
        Analytics.OpenGuideChoice.LATER -> Unit
    }
}
