/*
 * Shows paper cards as a table of papers against card fields, or as stacked blocks on narrow
 * widths. `paperCardScopeTable` pairs a row count with a deferred loader, and both read the papers
 * and shelf only when they are called. `PaperCardTableDialog` runs that loader on the IO
 * dispatcher and gives the result to `PaperCardTablePanel`, which shows a spinner until rows
 * arrive. `PaperCardTableView` then picks `Table` or `Blocks` from the measured width. Both
 * layouts build each cell with `Sentences` and `sentenceText` and offer `CardButton`, and
 * `PaperCardTableLink` is the entry row that shows the count.
 */
package com.bradania.desktop.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.TableView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.PaperCard
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.mendeley.ai.PaperCardSentence
import com.bradania.mendeley.ai.PaperCardTable
import com.bradania.mendeley.ai.PaperCardTableRow
import com.bradania.mendeley.mendeley.MendeleyClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Table scope over [docs]: the count of table rows and a request that
 * loads the rows, both derived from the same papers and shelf.
 */
internal fun paperCardScopeTable(
    docs: List<MendeleyClient.RemoteDocument>,
    groupId: String?,
): PaperCardScopeTable = PaperCardScopeTable(
    {
        // The lambda asks for the papers and shelf again on every call instead of capturing them
        // once, so each count reflects the shelf as it is at that moment.
        val papers = DesktopPaperCards.papers(docs, groupId)
        PaperCardTable.count(papers, DesktopPaperCards.shelf())
    },
    PaperCardTableRequest({
        // The dialog runs this loader inside `withContext(Dispatchers.IO)`, so this body runs off
        // the main thread and reads the same sources as the count lambda above.
        val papers = DesktopPaperCards.papers(docs, groupId)
        PaperCardTable.rows(papers, DesktopPaperCards.shelf())
    }),
)

/**
 * Modal dialog with the paper-card table: a row per paper, one column
 * per `PaperCardField`, each cell the field's sentences with page markers.
 *
 * @param onOpen opens the quoted passage (row, page, quote); null leaves
 *   the sentences unlinked.
 * @param onOpenCard opens the full paper card — kept papers only.
 */
@Composable
internal fun PaperCardTableDialog(
    request: PaperCardTableRequest,
    onOpen: ((PaperCardTableRow, Int, String) -> Unit)?,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
    onDismiss: () -> Unit,
) {
    val store = remember { DesktopPaperCards.localStore() }
    // The revision is read on every composition and used as a `produceState` key, so a changed
    // value cancels the running load and starts a new one.
    val revision = store.revision
    // Loaded off the main thread; a new request or store revision reloads.
    val rows by produceState<List<PaperCardTableRow>?>(null, request, revision) {
        // `produceState` keeps its state across key changes, so rows already shown stay visible
        // during a reload, and the spinner appears only while the first load is still null.
        value = withContext(Dispatchers.IO) { request.load() }
    }
    // Keyed on the locale: a language switch rebuilds the labels.
    val labels = remember(Strings.locale) { PaperCardBatch.localizedLabels() }

    // Turning off the platform default width lets the surface size itself against the window. For
    // example, a 1200dp window gives 1128dp (94%), and a 2000dp window would give 1880dp but is
    // capped at 1600dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 1600.dp)
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.92f),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
        ) {
            PaperCardTablePanel(
                rows = rows,
                labels = labels,
                onOpen = onOpen,
                onOpenCard = onOpenCard,
                onClose = onDismiss,
            )
        }
    }
}

/** Header + content; `rows == null` is loading. */
@Composable
fun PaperCardTablePanel(
    rows: List<PaperCardTableRow>?,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String) -> Unit)?,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = labels.indexTitle,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            TextButton(onClick = onClose) { Text(Strings.get("ai.cards.view.done")) }
        }
        HorizontalDivider()
        // `weight(1f)` gives the content the height left under the header and divider, so the lazy
        // lists below get a bounded height to scroll within.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (rows == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                PaperCardTableView(rows, labels, onOpen, onOpenCard)
            }
        }
    }
}

/**
 * The responsive surface for rows already assembled — table at wide
 * widths, blocks below the threshold.
 */
@Composable
fun PaperCardTableView(
    rows: List<PaperCardTableRow>,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String) -> Unit)?,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The dp width is truncated to an Int, so 899.6dp becomes 899, and both `showsTable` and
        // `fieldWidth` decide from that whole number.
        val width = maxWidth.value.toInt()
        // Emptiness is checked before width, so an empty list shows the message at any width.
        if (rows.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = Strings.get("ai.cards.table.empty"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else if (PaperCardTable.showsTable(width)) {
            Table(rows, labels, width, onOpen, onOpenCard)
        } else {
            Blocks(rows, labels, onOpen, onOpenCard)
        }
    }
}

@Composable
private fun Table(
    rows: List<PaperCardTableRow>,
    labels: PaperCardLabels,
    width: Int,
    onOpen: ((PaperCardTableRow, Int, String) -> Unit)?,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
) {
    // The header and every row iterate this same list in enum declaration order, so header labels
    // and cells stay in matching columns.
    val columns = PaperCardField.entries
    val paperWidth = 200.dp
    val fieldWidth = PaperCardTable.fieldWidth(width).dp

    // Paper column plus one fixed-width column per field; the whole
    // table scrolls horizontally, the rows vertically.
    val tableWidth = paperWidth + fieldWidth * columns.size

    // The fixed-width column can be wider than the viewport and scrolls sideways. The header sits
    // outside the `LazyColumn`, so it scrolls horizontally with the rows but stays in place when
    // the rows scroll vertically.
    Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState())) {
        Column(Modifier.width(tableWidth).fillMaxHeight()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Row {
                    HeaderCell(labels.paper, paperWidth)
                    columns.forEach { HeaderCell(labels.name(it), fieldWidth) }
                }
            }
            // `weight(1f)` gives the `LazyColumn` a bounded height below the header, and a lazy
            // list cannot be measured with unbounded height.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Row ids serve as lazy-list keys, so they must be unique within the list and must
                // not equal the footer's key "footer".
                items(rows, key = { it.id }) { row ->
                    Column {
                        // `IntrinsicSize.Min` sets the row to the intrinsic height of its tallest
                        // cell, so a long field makes the whole row taller.
                        Row(Modifier.height(IntrinsicSize.Min)) {
                            PaperCell(row, Modifier.width(paperWidth), onOpenCard)
                            columns.forEach { field ->
                                Box(Modifier.width(fieldWidth).padding(10.dp)) {
                                    Sentences(row, field, labels, onOpen, MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        HorizontalDivider()
                    }
                }
                // The footer width is capped at the viewport so its text wraps within view at the
                // table's left edge. For example, a 1400dp table in a 1000dp viewport gives a
                // 1000dp footer.
                item(key = "footer") { Footer(Modifier.width(tableWidth.coerceAtMost(width.dp)).padding(12.dp)) }
            }
        }
    }
}

@Composable
private fun HeaderCell(text: String, width: Dp) {
    // Header cells get the heading semantic so accessibility tools can move between column
    // headings.
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.width(width).padding(horizontal = 10.dp, vertical = 8.dp)
            .semantics { heading() },
    )
}

@Composable
private fun PaperCell(
    row: PaperCardTableRow,
    modifier: Modifier,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
) {
    // The title is cut to five lines and the meta to two, so a long entry cannot stretch the row
    // without limit. A null meta skips its line entirely.
    Column(modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = row.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
        row.meta?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        CardButton(row, onOpenCard)
    }
}

@Composable
private fun Blocks(
    rows: List<PaperCardTableRow>,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String) -> Unit)?,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
) {
    // Narrow layout: each paper becomes a vertical block of title, meta, its non-empty fields and
    // the card button, with no horizontal scrolling.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        items(rows, key = { it.id }) { row ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = row.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                )
                row.meta?.let {
                    Text(
                        text = it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Unlike the table, where an empty field shows a dash to keep its column, empty
                // fields are left out here together with their label. A paper with no sentences
                // shows only its title, meta and button.
                PaperCardField.entries.filter { row.card.sentences(it).isNotEmpty() }.forEach { field ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = labels.name(field), fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Sentences(row, field, labels, onOpen, MaterialTheme.typography.bodyMedium)
                    }
                }
                CardButton(row, onOpenCard)
            }
        }
        item(key = "footer") { Footer(Modifier.padding(vertical = 12.dp)) }
    }
}

@Composable
private fun Sentences(
    row: PaperCardTableRow,
    field: PaperCardField,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String) -> Unit)?,
    style: TextStyle,
) {
    // An empty field renders an em dash, so a table cell is never blank.
    val units = row.card.sentences(field)
    if (units.isEmpty()) {
        Text(text = "—", color = MaterialTheme.colorScheme.onSurfaceVariant, style = style)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        units.forEach { unit ->
            val target = PaperCardTable.target(unit, row.card)
            // The linked flag uses the same condition as the branch below, so the link tint
            // appears only on sentences that can actually be clicked.
            val content = sentenceText(unit, row.card, labels, onOpen != null && target != null)
            if (onOpen != null && target != null) {
                // The click label names the page the sentence opens.
                Text(
                    text = content,
                    style = style,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(
                            onClickLabel = Strings.get(
                                "ai.cards.view.page.open", (target.page + 1).toString()
                            ),
                        ) { onOpen(row, target.page, target.quote) },
                )
            } else {
                Text(text = content, style = style)
            }
        }
    }
}

/** The sentence text followed by its page marker, tinted as a link when [linked]. */
@Composable
private fun sentenceText(
    sentence: PaperCardSentence,
    card: PaperCard,
    labels: PaperCardLabels,
    linked: Boolean,
): AnnotatedString {
    // A null marker from `pagesText` means no spacing and no marker are added, only the sentence
    // text.
    val pages = PaperCardTable.pagesText(sentence, card, labels)
    val tint = if (linked)
        MaterialTheme.colorScheme.primary
    else
        MaterialTheme.colorScheme.onSurfaceVariant
    val smallSize = MaterialTheme.typography.labelSmall.fontSize
    return buildAnnotatedString {
        append(sentence.text)
        if (pages != null) {
            // Two spaces separate the sentence from its page marker, which is drawn in the tint at
            // `labelSmall` size.
            append("  ")
            withStyle(SpanStyle(color = tint, fontSize = smallSize)) { append(pages) }
        }
    }
}

@Composable
internal fun CardButton(
    row: PaperCardTableRow,
    onOpenCard: ((PaperCardTableRow) -> Unit)?,
) {
    // Kept papers only; without a kept card or a handler no button shows.
    if (row.kept == null || onOpenCard == null) return
    // Zero horizontal padding lines the button text up with the left edge of the title above it.
    TextButton(
        onClick = { onOpenCard(row) },
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
    ) { Text(Strings.get("ai.cards.table.button")) }
}

@Composable
private fun Footer(modifier: Modifier) {
    // The caller's modifier sets the width and padding, so the same footer fits both the table and
    // the blocks layout.
    Text(
        text = Strings.get("ai.cards.table.footer"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = modifier,
    )
}

/**
 * The Tools-panel row opening the table: table glyph, label and the
 * [count]. With [count] <= 0 nothing renders.
 */
@Composable
fun PaperCardTableLink(count: Int, onClick: () -> Unit) {
    if (count <= 0) return
    // The whole row is one click target at least 40dp tall, with a hand cursor on hover.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(8.dp))
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons have no content description, so accessibility tools read only the label and
        // the count.
        Icon(
            imageVector = Icons.Outlined.TableView,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = Strings.get("ai.cards.table.open"),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(start = 10.dp).weight(1f),
        )
        Text(
            text = "$count",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.size(4.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
