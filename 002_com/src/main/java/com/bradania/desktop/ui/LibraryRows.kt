/*
 * Renders the two kinds of row in the paper list, each wrapped in a desktop right-click menu.
 * LibraryRow and LocalRow build their menu items and pass display data to the shared PaperRow,
 * which draws the icon, title, meta line and hands off to Badges for the bottom line. The rows
 * hold no state: selection, reading flags, download and collection facts arrive as parameters, and
 * every action leaves through a caller-supplied lambda. Most menu items first record the command
 * with UsageMeter, then call the callback. Local rows get neither the meta line, star nor
 * downloaded/WebDAV badges.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Description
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryViews
import com.bradania.desktop.library.ReadingStatus
import com.bradania.desktop.library.RowState
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics.CommandVia
import com.bradania.zotero.observability.Analytics.ExportScope
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.zotero.ZoteroClient.RemoteDocument

// The paper list: local drafts ([LocalRow]) and synced readings ([LibraryRow]) as paper-shaped
// rows — a leading PDF/doc icon in primary ink with a reading-state dot, then the title, a muted
// meta line, and small text badges. The state dot rides the icon's corner.
@Composable
fun LibraryRow(
    doc: RemoteDocument,
    state: RowState,
    selected: Boolean,
    onSelect: () -> Unit,
    onOpen: (RemoteDocument, beside: Boolean) -> Unit,
    onTrash: () -> Unit,
    onSetRead: (Boolean) -> Unit,
    onAddToCollection: () -> Unit,
    onRemoveFromCollection: () -> Unit,
    onCopyBibTeX: () -> Unit,
    onCopyCitationKey: () -> Unit,
    onRemoveLocalPdf: () -> Unit,
    inCollection: Boolean,
    onToggleStar: ((RemoteDocument) -> Unit)? = null,
    /** Shows a quiet "on WebDAV" badge for this row. */
    onWebDav: Boolean = false,
    /** Resolves an optional "Locate" action for this row; a null result hides the item. */
    locate: () -> (() -> Unit)? = { null },
) {
    // The context menu is built per right-click; building it marks the row-menu hint as used.
    ContextMenuArea({
        HintCenter.featureUsed(HintId.LIBRARY_ROW_MENU)
        // Local alias for a plain open in the main pane (beside = false), the same call the row's
        // double-click makes.
        val open: () -> Unit
        open = { onOpen(doc, false) }
        buildList {
            add(
                ContextMenuItem(Strings.get("library.open")) {
                    // Recording happens inside the click handler, so only items actually chosen
                    // are counted, not every menu that is shown.
                    UsageMeter.commandUsed("library.open", CommandVia.CONTEXT_MENU)
                    open()
                },
            )
            add(
                ContextMenuItem(Strings.get("library.openBeside")) {
                    UsageMeter.commandUsed("library.openBeside", CommandVia.CONTEXT_MENU)
                    // Differs from the previous item only by beside = true, letting the caller
                    // place the paper next to the current one.
                    onOpen(doc, true)
                },
            )
            // Only offered when a caller supplies `onToggleStar`.
            if (onToggleStar != null) {
                add(
                    ContextMenuItem(prefixIf(state.starred, "library.star")) {
                        onToggleStar(doc)
                    },
                )
            }
            // Only offered once the PDF is downloaded; exports the figures of the cached copy.
            if (state.downloaded) {
                add(
                    ContextMenuItem(Strings.get("library.exportFigures")) {
                        UsageMeter.commandUsed("context.exportFigures", CommandVia.CONTEXT_MENU)
                        // A null result from downloadedPaper makes the click a no-op; otherwise a
                        // single-paper batch is launched with PAPER scope.
                        PaperBatchLaunch.downloadedPaper(doc.id, doc.title)?.let {
                            PaperBatchLaunch.figures(
                                papers = listOf(it),
                                scope = ExportScope.PAPER,
                            )
                        }
                    },
                )
            }
            add(
                ContextMenuItem(Strings.get(if (state.markedRead) "library.markUnread" else "library.markRead")) {
                    UsageMeter.commandUsed("library.setRead", CommandVia.CONTEXT_MENU)
                    onSetRead(!state.markedRead)
                },
            )
            add(
                ContextMenuItem(Strings.get("library.collection.addTo")) {
                    UsageMeter.commandUsed("library.collection.addTo", CommandVia.CONTEXT_MENU)
                    onAddToCollection()
                },
            )
            // Removal is only listed when the caller says the row belongs to the collection
            // currently in view, so it never targets a collection the paper is not in.
            if (inCollection) {
                add(
                    ContextMenuItem(Strings.get("library.collection.remove")) {
                        UsageMeter.commandUsed("library.collection.remove", CommandVia.CONTEXT_MENU)
                        onRemoveFromCollection()
                    },
                )
            }
            add(
                ContextMenuItem(Strings.get("cite.menu.bibtex")) {
                    UsageMeter.commandUsed("library.copyBibtex", CommandVia.CONTEXT_MENU)
                    onCopyBibTeX()
                },
            )
            add(
                ContextMenuItem(Strings.get("cite.menu.key")) {
                    UsageMeter.commandUsed("library.copyCitationKey", CommandVia.CONTEXT_MENU)
                    onCopyCitationKey()
                },
            )
            // locate() runs on each menu build, so its answer can change between right-clicks; the
            // default `{ null }` leaves the item out entirely.
            locate()?.let { relocate ->
                add(
                    ContextMenuItem(Strings.get("linked.locate")) {
                        UsageMeter.commandUsed("library.locate", CommandVia.CONTEXT_MENU)
                        relocate()
                    },
                )
            }
            // Same downloaded gate as figure export; the local-copy removal sits just above the
            // trash item so the two destructive actions are grouped.
            if (state.downloaded) {
                add(
                    ContextMenuItem(Strings.get("library.removeLocalPdf")) {
                        UsageMeter.commandUsed("library.removeLocalPdf", CommandVia.CONTEXT_MENU)
                        onRemoveLocalPdf()
                    },
                )
            }
            add(
                ContextMenuItem(Strings.get("library.moveToTrash")) {
                    UsageMeter.commandUsed("library.moveToTrash", CommandVia.CONTEXT_MENU)
                    onTrash()
                },
            )
        }
    }) {
        // A null citation count adds nothing; a count is formatted through the localized badge
        // string with the number as its argument.
        val citations = doc.citationCount?.let { Strings.get("library.badge.citations", it) }
        // Keyed on doc and citations so the join reruns only when either changes. Null fields are
        // dropped and blank authors are filtered first; e.g. authors "A. Smith", year 2020, no
        // source, count text "12 citations" gives "A. Smith · 2020 · 12 citations".
        val meta = remember(doc, citations) {
            listOfNotNull(
                doc.authors.takeIf { it.isNotBlank() },
                doc.year?.toString(),
                doc.source,
                citations,
            ).joinToString(" · ")
        }
        // local = false selects the document icon and lets Badges show the downloaded and WebDAV
        // badges; the ReadingStatus comes from LibraryViews.status(doc, state).
        PaperRow(
            title = doc.title,
            meta = meta,
            status = LibraryViews.status(doc, state),
            state = state,
            starred = state.starred,
            local = false,
            selected = selected,
            // Plain click selects (same model as a list); double-click opens the paper.
            modifier = Modifier.combinedClickable(
                onClick = onSelect,
                onDoubleClick = { onOpen(doc, false) },
            ),
            onWebDav = onWebDav,
        )
    }
}

/**
 * Row for an open paper that is not a synced reading: two menu items only, no hint marking, no
 * star, and reading status derived as if never marked read.
 */
@Composable
fun LocalRow(
    paper: OpenPaper,
    state: RowState,
    selected: Boolean,
    onSelect: () -> Unit,
    onOpen: (OpenPaper) -> Unit,
) {
    ContextMenuArea({
        buildList {
            add(
                ContextMenuItem(Strings.get("library.open")) {
                    UsageMeter.commandUsed("library.open", CommandVia.CONTEXT_MENU)
                    onOpen(paper)
                },
            )
            // Offered unconditionally, unlike the synced row's gated version, and passes the
            // paper's free-surface flag from Paywall.isFreeSurface alongside the batch.
            add(
                ContextMenuItem(Strings.get("library.exportFigures")) {
                    UsageMeter.commandUsed("context.exportFigures", CommandVia.CONTEXT_MENU)
                    PaperBatchLaunch.figures(
                        papers = listOf(paper),
                        freeSurface = Paywall.isFreeSurface(paper),
                        scope = ExportScope.PAPER,
                    )
                },
            )
        }
    }) {
        // An empty meta makes PaperRow skip both the meta text and its spacer, so local rows are
        // shorter; markedRead = false means only `state` decides the status.
        PaperRow(
            title = paper.title,
            meta = "",
            status = LibraryViews.status(markedRead = false, state = state),
            state = state,
            starred = false,
            local = true,
            selected = selected,
            modifier = Modifier.combinedClickable(
                onClick = onSelect,
                onDoubleClick = { onOpen(paper) },
            ),
        )
    }
}

/**
 * Compact paper row: a leading icon with the reading-state dot, then the title (with a trailing
 * star on a favorited row), an optional meta line, and a line of inline badges — downloaded ·
 * WebDAV · status.
 */
@Composable
private fun PaperRow(
    title: String,
    meta: String,
    status: ReadingStatus,
    state: RowState,
    starred: Boolean,
    local: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onWebDav: Boolean = false,
) {
    // The caller's clickable modifier comes first, so the click area includes the background and
    // padding. Unselected rows draw a fully transparent colour, letting the list background show
    // through.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface.copy(alpha = 0f),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 2.dp top padding lines the icon up with the title's first line, since this Row
        // aligns children to the top.
        Box(modifier = Modifier.padding(top = 2.dp)) {
            // Local papers show the PDF icon, synced readings the document icon; READ rows draw it
            // at half alpha so finished papers recede.
            Icon(
                imageVector = if (local) Icons.Outlined.PictureAsPdf
                else Icons.Outlined.Description,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary.copy(
                    alpha = if (status == ReadingStatus.READ) 0.5f else 1f,
                ),
                modifier = Modifier.size(22.dp),
            )
            // READ rows get no dot; UNREAD gets primary and any other status, such as IN_PROGRESS,
            // gets secondary. The offset pushes the 8.dp dot 3.dp right and 2.dp up so it sits
            // over the icon's corner rather than inside it.
            if (status != ReadingStatus.READ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-2).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (status == ReadingStatus.UNREAD) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.secondary,
                        ),
                )
            }
        }
        // weight(1f) gives the text column all width left after the icon, so long titles wrap and
        // ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                // Three styles follow the status: UNREAD is semibold on onSurface, READ is normal
                // weight in the muted variant colour, and anything else is normal weight on
                // onSurface. Titles stop at two lines.
                Text(
                    title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (status == ReadingStatus.UNREAD) FontWeight.SemiBold
                    else FontWeight.Normal,
                    color = if (status == ReadingStatus.READ) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Favorite marker, trailing the title — pinned to the title's first line
                // (Row's verticalAlignment = Top); `top = 1.dp` nudges it down slightly.
                if (starred) {
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = Strings.get("library.badge.starred"),
                        tint = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier
                            .padding(start = 4.dp, top = 1.dp)
                            .size(15.dp),
                    )
                }
            }
            // A blank meta omits the spacer too, so no empty gap remains above the badges.
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Badges is always drawn because the status badge at its end has a branch for every
            // status.
            Spacer(Modifier.height(3.dp))
            Badges(status, state, local, onWebDav)
        }
    }
}

// Muted 'downloaded' green — hardcoded rather than a theme role because Material 3
// has no success-green role to read instead.
private val DownloadedGreen = Color(0xFF3E8E4E)

/**
 * Badge order is downloaded, WebDAV, then status. Each optional badge ends with its own " · "
 * separator, so the status text is always preceded by one when anything comes before it. `local`
 * suppresses the first two even if their flags are set.
 */
@Composable
private fun Badges(status: ReadingStatus, state: RowState, local: Boolean, onWebDav: Boolean) {
    val labelStyle = MaterialTheme.typography.labelSmall
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Downloaded badge, only for synced rows.
        if (state.downloaded && !local) {
            // Positional arguments are image, no content description, 12.dp size, then tint; the
            // label text beside it carries the meaning.
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(12.dp), DownloadedGreen)
            Text(
                " " + Strings.get("library.badge.downloaded"),
                style = labelStyle,
                color = DownloadedGreen,
                maxLines = 1,
            )
            Text(
                " · ",
                style = labelStyle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // WebDAV badge, only for synced rows.
        if (onWebDav && !local) {
            Icon(
                Icons.Outlined.CloudSync,
                null,
                Modifier.size(12.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                " " + Strings.get("library.badge.onWebDav"),
                style = labelStyle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            Text(
                " · ",
                style = labelStyle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        when (status) {
            ReadingStatus.READ -> Text(
                Strings.get("library.badge.read"),
                style = labelStyle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            ReadingStatus.IN_PROGRESS -> {
                // progress is a fraction; the label shows it times 100, truncated by toInt, so
                // 0.374 reads as 37. A null progress falls back to the generic in-progress label
                // and draws no bar.
                val pct = state.progress
                Text(
                    pct?.let { Strings.get("library.badge.percent", (it * 100).toInt()) }
                        ?: Strings.get("library.badge.inProgress"),
                    style = labelStyle,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 1,
                )
                // The bar is only drawn with a known fraction; zero gap and a butt cap keep the
                // filled part flush against the track at this 30 by 3.dp size.
                if (pct != null) {
                    // Small continuous bar next to the percentage, without a stop indicator.
                    LinearProgressIndicator(
                        progress = { pct },
                        modifier = Modifier.padding(start = 5.dp).width(30.dp).height(3.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                        strokeCap = StrokeCap.Butt,
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                }
            }
            // Unread uses primary, the same colour as the unread dot on the icon, tying the two
            // markers together.
            ReadingStatus.UNREAD -> Text(
                Strings.get("library.badge.unread"),
                style = labelStyle,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

// Prefixes the label with "✓ " when [checked].
private fun prefixIf(checked: Boolean, key: String): String =
    if (checked) "✓ " + Strings.get(key) else Strings.get(key)
