/*
 * Renders the rows of the paper library list in Compose, one kind for synced Mendeley documents
 * and one for PDFs that exist only on disk. Both public row composables wrap the private PaperRow
 * in a ContextMenuArea, build their menu lazily, and route single clicks to selection and double
 * clicks to opening. PaperRow draws the glyph, status dot, title, meta line and badge line from a
 * ReadingStatus that LibraryViews.status derives. It hands the status line to Badges. Every menu
 * action first reports the command to UsageMeter with the context-menu origin, then calls the
 * callback the row was given.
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
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.ExperimentalMaterial3Api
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
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryViews
import com.bradania.desktop.library.ReadingStatus
import com.bradania.desktop.library.RowState
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter

/** A Mendeley row. A click selects it, a double-click opens it.
 *  Right-click opens the context menu. */
@Composable
fun LibraryRow(
    doc: MendeleyClient.RemoteDocument,
    state: RowState,
    selected: Boolean,
    onSelect: () -> Unit,
    onOpen: (MendeleyClient.RemoteDocument, openInSplit: Boolean) -> Unit,
    onTrash: () -> Unit,
    onSetRead: (Boolean) -> Unit,
    onAddToCollection: () -> Unit,
    onRemoveFromCollection: () -> Unit,
    onCopyBibTeX: () -> Unit,
    onCopyCitationKey: () -> Unit,
    onRemoveLocalPdf: () -> Unit,
    inCollection: Boolean,
    /** Set for a row of the trash, which offers this instead of a move to the trash. */
    onRestore: (() -> Unit)? = null,
) {
    // Joins the non-blank authors, the year and the source with a middle dot. For example, authors
    // "Lee, Kim", year 2019 and a null source give "Lee, Kim · 2019". With all three missing the
    // result is empty, and PaperRow then omits the meta line.
    val meta = remember(doc) {
        listOfNotNull(doc.authors.takeIf { it.isNotBlank() }, doc.year?.toString(), doc.source)
            .joinToString(" · ")
    }

    // The remembered value is a lambda, not a list. The items are rebuilt each time the menu is
    // shown, while the lambda itself is rebuilt only when a key changes. Because the callbacks are
    // keys, callers that pass fresh lambda instances on every recomposition cause a new menu
    // builder each time.
    val menu = remember(doc, state, inCollection, onOpen, onSetRead, onAddToCollection, onRemoveFromCollection, onCopyBibTeX, onCopyCitationKey, onRemoveLocalPdf, onTrash, onRestore) {
        {
            // Runs on every opening of the menu, not once per row, because it sits inside the
            // builder lambda.
            HintCenter.featureUsed(HintId.LIBRARY_ROW_MENU) // the row menu was opened
            buildList {
                add(ContextMenuItem(Strings.get("library.open")) {
                    UsageMeter.commandUsed("library.open", Analytics.CommandVia.CONTEXT_MENU)
                    // The false flag opens the paper in place. The next item passes true to open
                    // it beside the current view.
                    onOpen(doc, false)
                })
                add(ContextMenuItem(Strings.get("library.openBeside")) {
                    UsageMeter.commandUsed("library.openBeside", Analytics.CommandVia.CONTEXT_MENU)
                    onOpen(doc, true)
                })
                // Figure export only offered once the paper is on disk.
                if (state.downloaded) {
                    // The lookup by id and title can return null, and the safe call then skips the
                    // export.
                    add(ContextMenuItem(Strings.get("library.exportFigures")) {
                        UsageMeter.commandUsed("context.exportFigures", Analytics.CommandVia.CONTEXT_MENU)
                        // A no-op if the downloaded paper can't be found.
                        PaperBatchLaunch.downloadedPaper(doc.id, doc.title)
                            ?.let { PaperBatchLaunch.figures(listOf(it), scope = Analytics.ExportScope.PAPER) }
                    })
                }
                // The label and the value sent both come from the current read flag. A read
                // document shows "mark unread" and calls onSetRead(false).
                add(ContextMenuItem(Strings.get(if (doc.read) "library.markUnread" else "library.markRead")) {
                    UsageMeter.commandUsed("library.setRead", Analytics.CommandVia.CONTEXT_MENU)
                    onSetRead(!doc.read)
                })
                add(ContextMenuItem(Strings.get("library.collection.addTo")) {
                    UsageMeter.commandUsed("library.collection.addTo", Analytics.CommandVia.CONTEXT_MENU)
                    onAddToCollection()
                })
                // Removal is offered only when the caller reports that the list being shown is a
                // collection.
                if (inCollection) {
                    add(ContextMenuItem(Strings.get("library.collection.remove")) {
                        UsageMeter.commandUsed("library.collection.remove", Analytics.CommandVia.CONTEXT_MENU)
                        onRemoveFromCollection()
                    })
                }
                add(ContextMenuItem(Strings.get("cite.menu.bibtex")) {
                    UsageMeter.commandUsed("library.copyBibtex", Analytics.CommandVia.CONTEXT_MENU)
                    onCopyBibTeX()
                })
                add(ContextMenuItem(Strings.get("cite.menu.key")) {
                    UsageMeter.commandUsed("library.copyCitationKey", Analytics.CommandVia.CONTEXT_MENU)
                    onCopyCitationKey()
                })
                // Only a downloaded paper has a local copy to remove (a not-yet-downloaded
                // row has nothing on disk for this to delete).
                if (state.downloaded) {
                    add(ContextMenuItem(Strings.get("library.removeLocalPdf")) {
                        UsageMeter.commandUsed("library.removeLocalPdf", Analytics.CommandVia.CONTEXT_MENU)
                        onRemoveLocalPdf()
                    })
                }
                // Exactly one of restore or trash appears. A non-null onRestore marks a trash row
                // and replaces the move-to-trash item.
                if (onRestore != null) {
                    add(ContextMenuItem(Strings.get("library.restoreFromTrash")) {
                        UsageMeter.commandUsed("library.restoreFromTrash", Analytics.CommandVia.CONTEXT_MENU)
                        onRestore()
                    })
                } else {
                    add(ContextMenuItem(Strings.get("library.moveToTrash")) {
                        UsageMeter.commandUsed("library.moveToTrash", Analytics.CommandVia.CONTEXT_MENU)
                        onTrash()
                    })
                }
            }
        }
    }

    // A single click only selects the row, and a double click opens the document in place, never
    // beside.
    ContextMenuArea(menu) {
        PaperRow(
            title = doc.title,
            meta = meta,
            status = LibraryViews.status(doc, state),
            state = state,
            starred = doc.starred,
            local = false,
            selected = selected,
            modifier = Modifier.combinedClickable(onDoubleClick = { onOpen(doc, false) }, onClick = onSelect),
        )
    }
}

/** A local-only PDF (no Mendeley counterpart). A click selects it, a double-click opens it. */
@Composable
fun LocalRow(paper: OpenPaper, state: RowState, selected: Boolean, onSelect: () -> Unit, onOpen: (OpenPaper) -> Unit) {
    // Unlike the Mendeley menu, this list has two fixed items and no download check, since the PDF
    // is already local.
    val menu = remember(paper, onOpen) {
        {
            listOf(
                ContextMenuItem(Strings.get("library.open")) {
                    UsageMeter.commandUsed("library.open", Analytics.CommandVia.CONTEXT_MENU)
                    onOpen(paper)
                },
                // Passes the paywall's free-surface answer for this paper explicitly.
                ContextMenuItem(Strings.get("library.exportFigures")) {
                    UsageMeter.commandUsed("context.exportFigures", Analytics.CommandVia.CONTEXT_MENU)
                    // The free-surface flag is computed when the item is clicked, so it reflects
                    // the paywall's answer at that moment.
                    PaperBatchLaunch.figures(listOf(paper), Paywall.isFreeSurface(paper), Analytics.ExportScope.PAPER)
                },
            )
        }
    }
    ContextMenuArea(menu) {
        // Local rows carry no author or year data and can't be starred. The empty meta string
        // makes PaperRow skip the meta line.
        PaperRow(
            title = paper.title,
            meta = "",
            status = LibraryViews.status(false, state),
            state = state,
            starred = false,
            local = true,
            selected = selected,
            modifier = Modifier.combinedClickable(onDoubleClick = { onOpen(paper) }, onClick = onSelect),
        )
    }
}

/** Shared compact row: doc-type glyph with a status dot, title (+ optional trailing star) /
 *  muted meta / a state badge line.
 *
 *  Status reads from a color dot at the glyph's top-end corner: unread = primary,
 *  in-progress = secondary, read = none (the glyph alone, dimmed, marks it as read).
 *  The dot is a fixed-size [Box] overlaid on the glyph, not a [Row] sibling of the
 *  [Icon], so every title's left edge stays aligned across rows regardless of status. */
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
) {
    // An unselected row uses the surface color at zero alpha, which is fully transparent, so
    // whatever sits behind the list shows through.
    val rowBg = when {
        selected -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surface.copy(alpha = 0f)
    }
    Row(
        modifier.fillMaxWidth().background(rowBg).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Doc-type glyph with the status dot overlaid at its top-end corner.
        Box(Modifier.padding(top = 2.dp)) {
            // The PDF glyph marks local rows and the description glyph marks Mendeley rows. A read
            // paper's glyph is drawn at half alpha.
            Icon(
                imageVector = if (local) Icons.Outlined.PictureAsPdf else Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = if (status == ReadingStatus.READ) 0.5f else 1f),
            )
            // No dot is drawn for READ. IN_PROGRESS gets the secondary color and any other status
            // gets primary.
            if (status != ReadingStatus.READ) {
                val dotColor = if (status == ReadingStatus.IN_PROGRESS) {
                    MaterialTheme.colorScheme.secondary
                } else {
                    MaterialTheme.colorScheme.primary
                }
                // TopEnd alignment plus the offset pushes the 8dp dot slightly outside the 22dp
                // glyph's corner. The Box keeps the glyph's size, so the title column starts at
                // the same x on every row.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        // Offset relative to the glyph's own bounds.
                        .offset(x = 3.dp, y = (-2).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
        }
        // weight(1f) gives the text column all the width left after the glyph and padding.
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            // The title is weighted with fill=false. A short title keeps the star right after its
            // text, while a long one wraps to two lines and then ellipsizes instead of pushing the
            // star off the row.
            Row(verticalAlignment = Alignment.Top) {
                // "Read" fades the title to onSurfaceVariant rather than full
                // onSurface, matching the dimmed leading glyph above.
                Text(
                    title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (status == ReadingStatus.READ) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = if (status == ReadingStatus.UNREAD) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (starred) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = Strings.get("library.badge.starred"),
                        modifier = Modifier.padding(top = 1.dp, start = 4.dp).size(15.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
            // The spacer sits inside the check, so a row with no meta loses both the line and its
            // 2dp gap.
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
            Spacer(Modifier.height(3.dp))
            // local is passed along so Badges can hide the downloaded marker for rows that are
            // local by nature.
            Badges(status, state, local)
        }
    }
}

/** Color of the "Downloaded" check icon and label. */
private val DownloadedGreen = Color(0xFF3E8E4E)

/** Status line: a green check + "Downloaded" once the PDF is local, then the
 *  read-state label / progress. */
@Composable
private fun Badges(status: ReadingStatus, state: RowState, local: Boolean) {
    val label = MaterialTheme.typography.labelSmall
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Shown only for Mendeley rows whose PDF is on disk. A local row always has its file, so
        // the marker would say nothing there.
        if (state.downloaded && !local) {
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(12.dp), tint = DownloadedGreen)
            Text(" ${Strings.get("library.badge.downloaded")}", style = label, color = DownloadedGreen, maxLines = 1)
            Text(" · ", style = label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        when (status) {
            ReadingStatus.UNREAD -> Text(Strings.get("library.badge.unread"), style = label, color = MaterialTheme.colorScheme.primary)
            ReadingStatus.IN_PROGRESS -> {
                // progress is read once into p so the null check covers both the label and the
                // bar.
                val p = state.progress
                // The fraction is scaled and truncated, so 0.437 becomes 43 for the percent
                // string. If that lookup yields null, or p is null, the plain in-progress label is
                // used instead.
                Text(
                    if (p != null) Strings.get("library.badge.percent", (p * 100).toInt())
                        ?: Strings.get("library.badge.inProgress")
                    else Strings.get("library.badge.inProgress"),
                    style = label, color = MaterialTheme.colorScheme.secondary,
                    maxLines = 1,
                )
                // The bar appears only with a known fraction. Without one, the row shows just the
                // in-progress label.
                if (p != null) {
                    // Small inline bar with no stop indicator.
                    @OptIn(ExperimentalMaterial3Api::class)
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier.padding(start = 5.dp).width(30.dp).height(3.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                        drawStopIndicator = {},
                    )
                }
            }
            // Read is the resting state, so no accented label.
            ReadingStatus.READ -> Text(Strings.get("library.badge.read"), style = label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
