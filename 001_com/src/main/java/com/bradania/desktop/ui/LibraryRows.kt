/*
 * Draws the rows of the library list: remote documents get `LibraryRow`, local PDFs get
 * `LocalRow`, and both delegate their layout to `PaperRow`. Each row sits inside a right-click
 * menu whose items record the command through `UsageMeter` and then call the callbacks supplied by
 * the caller. A single click selects the row and a double click opens it. `PaperRow` stacks an
 * icon with a status dot, the title with an optional star, a one-line metadata line, then `Badges`
 * and optional LaTeX marks. The `ReadingStatus` from `LibraryViews.status` drives the font weight,
 * the colours and which reading badge appears.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.family.ManuscriptMarks
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryViews
import com.bradania.desktop.library.ReadingStatus
import com.bradania.desktop.library.RowState
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.family.latex.LaTeXCatalogue
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.reading.InDirectionOf
import com.bradania.mendeley.reading.ReadingTextDirection
import kotlinx.coroutines.launch

/** Green used for downloaded indicators. */
private val DownloadedGreen = Color(0xFF3E8E4E)

/** Remote document row. */
@Composable
fun LibraryRow(
    doc: MendeleyClient.RemoteDocument, state: RowState, selected: Boolean,
    onSelect: () -> Unit, onOpen: (MendeleyClient.RemoteDocument, Boolean) -> Unit,
    onTrash: () -> Unit, onSetRead: (Boolean) -> Unit,
    onAddToCollection: () -> Unit, onRemoveFromCollection: () -> Unit,
    onCopyBibTeX: () -> Unit, onCopyCitationKey: () -> Unit,
    onRemoveLocalPdf: () -> Unit,
    inCollection: Boolean, latexLibrary: String? = null,
) {
    // The scope is remembered with this row's composition, so menu handlers can launch suspending
    // work after the click handler itself has returned.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The items lambda is evaluated when the menu is opened, so the hint is marked used and the
    // web page is looked up again on every opening, from the current `doc`.
    ContextMenuArea({
        // Opening the row menu counts as using the feature.
        HintCenter.featureUsed(HintId.LIBRARY_ROW_MENU)
        // null: the row has nothing to link to, so the item is omitted.
        val webPage = PaperWebPage.of(doc)
        // `listOfNotNull` drops the conditional entries that came out null. Seven items are always
        // present and up to four more are optional, so a paper that is not downloaded, not in the
        // current collection and has no web page shows seven items.
        listOfNotNull(
            ContextMenuItem(Strings["library.open"]) {
                UsageMeter.commandUsed("library.open", Analytics.CommandVia.CONTEXT_MENU)
                // `false` is the plain open, the same value the double click sends; Open Beside
                // below passes `true`.
                onOpen(doc, false)
            },
            ContextMenuItem(Strings["library.openBeside"]) {
                UsageMeter.commandUsed("library.openBeside", Analytics.CommandVia.CONTEXT_MENU)
                onOpen(doc, true)
            },
            webPage?.let { page ->
                ContextMenuItem(Strings["library.menu.openWebPage"]) {
                    UsageMeter.commandUsed(
                        "library.openWebPage", Analytics.CommandVia.CONTEXT_MENU,
                    )
                    // The `page` captured from the `let` is opened in a coroutine rather than
                    // inside the click handler.
                    scope.launch { openPaperWebPage(page) }
                }
            },
            // figures only exist in a downloaded PDF.
            if (state.downloaded) ContextMenuItem(Strings["library.exportFigures"]) {
                UsageMeter.commandUsed(
                    "context.exportFigures", Analytics.CommandVia.CONTEXT_MENU,
                )
                // A `null` result ends the action quietly: nothing is exported and no message is
                // shown.
                val paper = PaperBatchLaunch.downloadedPaper(doc.id, doc.title)
                if (paper != null) {
                    PaperBatchLaunch.figures(listOf(paper), scope = Analytics.ExportScope.PAPER)
                }
            } else null,
            ContextMenuItem(Strings[if (doc.read) "library.markUnread" else "library.markRead"]) {
                UsageMeter.commandUsed("library.setRead", Analytics.CommandVia.CONTEXT_MENU)
                onSetRead(!doc.read)
            },
            ContextMenuItem(Strings["library.collection.addTo"]) {
                UsageMeter.commandUsed("library.collection.addTo", Analytics.CommandVia.CONTEXT_MENU)
                onAddToCollection()
            },
            if (inCollection) ContextMenuItem(Strings["library.collection.remove"]) {
                UsageMeter.commandUsed(
                    "library.collection.remove", Analytics.CommandVia.CONTEXT_MENU,
                )
                onRemoveFromCollection()
            } else null,
            ContextMenuItem(Strings["cite.menu.bibtex"]) {
                UsageMeter.commandUsed("library.copyBibtex", Analytics.CommandVia.CONTEXT_MENU)
                onCopyBibTeX()
            },
            ContextMenuItem(Strings["cite.menu.key"]) {
                UsageMeter.commandUsed("library.copyCitationKey", Analytics.CommandVia.CONTEXT_MENU)
                onCopyCitationKey()
            },
            if (state.downloaded) ContextMenuItem(Strings["library.removeLocalPdf"]) {
                UsageMeter.commandUsed(
                    "library.removeLocalPdf", Analytics.CommandVia.CONTEXT_MENU,
                )
                onRemoveLocalPdf()
            } else null,
            ContextMenuItem(Strings["library.moveToTrash"]) {
                UsageMeter.commandUsed("library.moveToTrash", Analytics.CommandVia.CONTEXT_MENU)
                onTrash()
            },
        )
    }) {
        // Recomputed only when `doc` changes. Blank authors and a null year or source are dropped,
        // so authors "A, B", year 2020 and no source give "A, B · 2020". An all-empty list yields
        // "", which `PaperRow` hides.
        val meta = remember(doc) {
            listOfNotNull(
                doc.authors.takeIf { it.isNotBlank() }, doc.year?.toString(), doc.source,
            ).joinToString(" · ")
        }
        // Remote rows pass `local = false`, so the downloaded and web page badges can show. The
        // LaTeX key exists only when a library name was given.
        PaperRow(
            title = doc.title, meta = meta, status = LibraryViews.status(doc, state),
            state = state, starred = doc.starred, local = false, selected = selected,
            modifier = Modifier.combinedClickable(onDoubleClick = { onOpen(doc, false) }, onClick = onSelect),
            latex = latexLibrary?.let { LaTeXCatalogue.PaperKey(it, doc.id) },
            doi = doc.doi,
        )
    }
}

/** Local row. */
@Composable
fun LocalRow(
    paper: OpenPaper, state: RowState, selected: Boolean,
    onSelect: () -> Unit, onOpen: (OpenPaper) -> Unit,
) {
    ContextMenuArea({
        // Local rows have a fixed two-item menu and report no hint usage when it opens.
        listOf(
            ContextMenuItem(Strings["library.open"]) {
                UsageMeter.commandUsed("library.open", Analytics.CommandVia.CONTEXT_MENU)
                onOpen(paper)
            },
            // A local PDF exports its figures as a batch of one.
            ContextMenuItem(Strings["library.exportFigures"]) {
                UsageMeter.commandUsed("context.exportFigures", Analytics.CommandVia.CONTEXT_MENU)
                // Unlike the remote row, this call passes `Paywall.isFreeToUse(paper)` explicitly
                // as its second argument.
                PaperBatchLaunch.figures(listOf(paper), Paywall.isFreeToUse(paper), Analytics.ExportScope.PAPER)
            },
        )
    }) {
        // The empty `meta` makes `PaperRow` skip the metadata line and its spacer. `local = true`
        // switches to the PDF icon and suppresses the downloaded and web page badges.
        PaperRow(
            title = paper.title, meta = "", status = LibraryViews.status(false, state),
            state = state, starred = false, local = true, selected = selected,
            modifier = Modifier.combinedClickable(onDoubleClick = { onOpen(paper) }, onClick = onSelect),
        )
    }
}

/**
 * Shared layout for both row kinds: a top-aligned row holding a 22 dp icon, then a column of
 * title, metadata, badges and marks that takes the remaining width. It owns no state; every visual
 * choice is derived from `status`, `state`, `local` and `selected`.
 */
@Composable
fun PaperRow(
    title: String, meta: String, status: ReadingStatus, state: RowState, starred: Boolean,
    local: Boolean, selected: Boolean, modifier: Modifier,
    latex: LaTeXCatalogue.PaperKey? = null,
    doi: String? = null,
) {
    // Unselected rows get a fully transparent surface colour, so whatever lies behind the list
    // shows through.
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.surface.copy(alpha = 0f)
    Row(
        modifier.fillMaxWidth().background(bg)
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Document icon, with a dot for unread or in-progress papers.
        Box(Modifier.padding(top = 2.dp)) {
            // Read papers draw the icon at half alpha; unread and in-progress papers draw it at
            // full strength.
            Icon(
                if (local) Icons.Outlined.PictureAsPdf else Icons.Outlined.Description, null,
                Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary
                    .copy(alpha = if (status == ReadingStatus.READ) 0.5f else 1f),
            )
            // The dot appears for every non-read status: secondary colour for in progress, primary
            // for unread. The offset pushes it slightly past the icon's top-right corner.
            if (status != ReadingStatus.READ) Box(
                Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-2).dp)
                    .size(8.dp).clip(CircleShape)
                    .background(
                        if (status == ReadingStatus.IN_PROGRESS) MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.primary,
                    ),
            )
        }
        // `weight(1f)` gives this column all the width left after the icon and its 10 dp gap.
        Column(
            Modifier.padding(start = 10.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            // One direction for the whole wrapped row, decided from the title.
            InDirectionOf(title) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // `fill = false` lets the title shrink to leave room for the star without
                    // stretching, so the star sits right after the text. The title wraps to at
                    // most two lines and is semibold only while unread.
                    Text(
                        title, Modifier.weight(1f, fill = false),
                        style = ReadingTextDirection.style(
                            MaterialTheme.typography.bodyMedium, title,
                        ),
                        fontWeight = if (status == ReadingStatus.UNREAD) FontWeight.SemiBold
                        else FontWeight.Normal,
                        color = if (status == ReadingStatus.READ) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onSurface,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // The star carries a content description, unlike the decorative icons, so it
                    // is announced by screen readers.
                    if (starred) Icon(
                        Icons.Filled.Star, Strings["library.badge.starred"],
                        Modifier.padding(start = 4.dp, top = 1.dp).size(15.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
            // A blank `meta` skips both the spacer and the text, so local rows go straight from
            // the title to the badges.
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                // Metadata stays on one line, ellipsized.
                Text(
                    meta, Modifier.fillMaxWidth(),
                    style = ReadingTextDirection.style(
                        MaterialTheme.typography.bodySmall,
                        ReadingTextDirection.decidedBy(meta, title),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Badges: downloaded first, web page beside it, then the reading state.
            Spacer(Modifier.height(3.dp))
            // The badges come before the LaTeX marks, so the marks always start on a new line
            // under them.
            Badges(status, state, local)
            // LaTeX marks, on their own line below the badges.
            if (latex != null) ManuscriptMarks(latex.library, latex.id, Modifier.padding(top = 2.dp), doi)
        }
    }
}

/** The downloaded check, the web page mark and the reading state of a row. */
@Composable
private fun Badges(status: ReadingStatus, state: RowState, local: Boolean) {
    // Downloaded, web page and reading state sit in one line, separated by " · ".
    val caption = MaterialTheme.typography.labelSmall
    // Optional badges are laid out left to right, each ending with its own " · " separator, so the
    // reading-state text always closes the line. A downloaded remote row with a web page that is
    // unread reads: check, Downloaded · globe, Web page · Unread.
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        // Both file-related badges require `!local`, because a local row is itself the file.
        if (state.downloaded && !local) {
            Icon(
                Icons.Outlined.CheckCircle, null, Modifier.size(12.dp),
                tint = DownloadedGreen,
            )
            Text(
                " ${Strings["library.badge.downloaded"]}",
                style = caption, maxLines = 1, color = DownloadedGreen,
            )
            Text(
                " · ", style = caption,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (state.webPage && !local) {
            Icon(
                Icons.Outlined.Language, null, Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                " ${Strings["library.badge.webPage"]}",
                style = caption, maxLines = 1,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                " · ", style = caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Exactly one reading-state element is drawn per row, chosen from the three statuses
        // handled here.
        when (status) {
            ReadingStatus.UNREAD -> Text(
                Strings["library.badge.unread"],
                style = caption, color = MaterialTheme.colorScheme.primary,
            )
            ReadingStatus.IN_PROGRESS -> {
                // The percentage truncates, so a progress of 0.375 shows 37. A `null` progress
                // falls back to the generic in-progress text and draws no bar.
                val fraction = state.progress
                Text(
                    fraction?.let { Strings["library.badge.percent", (it * 100).toInt()] }
                        ?: Strings["library.badge.inProgress"],
                    style = caption, maxLines = 1, color = MaterialTheme.colorScheme.secondary,
                )
                // A 30 dp by 3 dp bar that follows the same fraction. The empty
                // `drawStopIndicator` suppresses the end marker, which would crowd so small a
                // track.
                if (fraction != null) LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.padding(start = 5.dp).width(30.dp).height(3.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    drawStopIndicator = {},
                )
            }
            // Read rows use the muted variant colour, matching their dimmed icon and title.
            ReadingStatus.READ -> Text(
                Strings["library.badge.read"],
                style = caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
