/*
 * Draws the reader's side panel: a header row of segmented tab buttons with a title, above a body
 * that switches among page thumbnails, annotations with a change history, the outline, bookmarks,
 * similar passages and a card panel. The caller owns the selected tab and receives changes through
 * onTab; every view reads one shared ReaderState and moves the reader by calling its goToPage,
 * scrollTo or showNote. Annotation rows go through one pipeline: duplicate ids are dropped, notes
 * attached to a markup are removed from the top level, rows are sorted by page and then from the
 * top of the page down, and the stored filter is applied. The outline is loaded by effects keyed
 * on state.document, and the outline tab button stays disabled until that load yields at least one
 * row.
 */
package com.bradania.desktop.reader

import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.automirrored.outlined.Toc
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.similar.SimilarPassagesList
import com.bradania.desktop.ui.AnnotationFilterBar
import com.bradania.desktop.ui.AnnotationFilterChoices
import com.bradania.desktop.ui.apply
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.StoredHighlight
import kotlin.comparisons.compareBy
import kotlin.math.max

// SIDEBAR_WIDTH_DP: the sidebar's width, in dp.
const val SIDEBAR_WIDTH_DP = 300f

// Draws the sidebar panel: its background column, the header, and the tab content
// chosen by the current tab.
@Composable
fun ReaderSidebar(
    state: ReaderState,
    tab: SidebarTab,
    onTab: (SidebarTab) -> Unit,
    modifier: Modifier = Modifier,
    grip: (@Composable BoxScope.() -> Unit)? = null,
) {
    // The outline tab is offered only once an outline is known, so it loads with the panel.
    LaunchedEffect(state.document) { state.loadOutline() }
    // The grip is composed first inside the Box, so the header draws over it wherever the two
    // overlap.
    Column(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        Box(Modifier.fillMaxWidth()) {
            grip?.invoke(this)
            SidebarHeader(state, tab, onTab)
        }
        // weight(1f) gives the tab body all the height the header leaves over.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                SidebarTab.PAGES -> ThumbnailList(state)
                SidebarTab.ANNOTATIONS -> AnnotationsTab(state)
                SidebarTab.OUTLINE -> OutlineList(state)
                SidebarTab.BOOKMARKS -> BookmarkList(state)
                // While state.similar is null this tab composes nothing and the body stays blank.
                SidebarTab.SIMILAR -> state.similar?.let { SimilarPassagesList(state, it) }
                SidebarTab.CARD -> PaperCardPanel(state)
            }
        }
    }
}

/**
 * Six buttons whose labels reuse the same string keys as the title below them. Only the first and
 * last buttons get explicit rounded outer corners; the four between them take itemShape with a
 * count of 6.
 */
@Composable
private fun SidebarHeader(
    state: ReaderState,
    tab: SidebarTab,
    onTab: (SidebarTab) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            SegmentedButton(
                selected = tab == SidebarTab.PAGES,
                onClick = { onTab(SidebarTab.PAGES) },
                shape = RoundedCornerShape(topStart = 6.dp, bottomStart = 6.dp),
                icon = {},
            ) { Text(Strings.get("reader.sidebar.pages"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.ANNOTATIONS,
                onClick = { onTab(SidebarTab.ANNOTATIONS) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 6),
                icon = {},
            ) { Text(Strings.get("reader.annotations"), fontSize = 12.sp, maxLines = 1) }
            // Disabled while the outline is null (still loading) or empty, so the tab cannot be
            // chosen before there is something to show.
            SegmentedButton(
                selected = tab == SidebarTab.OUTLINE,
                onClick = { onTab(SidebarTab.OUTLINE) },
                enabled = !state.outline.isNullOrEmpty(),
                shape = SegmentedButtonDefaults.itemShape(index = 2, count = 6),
                icon = {},
            ) { Text(Strings.get("reader.sidebar.outline"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.BOOKMARKS,
                onClick = { onTab(SidebarTab.BOOKMARKS) },
                shape = SegmentedButtonDefaults.itemShape(index = 3, count = 6),
                icon = {},
            ) { Text(Strings.get("reader.sidebar.bookmarks"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.SIMILAR,
                onClick = { onTab(SidebarTab.SIMILAR) },
                shape = SegmentedButtonDefaults.itemShape(index = 4, count = 6),
                icon = {},
            ) { Text(Strings.get("similar.title"), fontSize = 12.sp, maxLines = 1) }
            // The card button is composed only when rememberCardTabShown(state) returns true;
            // otherwise the row holds five buttons.
            if (rememberCardTabShown(state)) SegmentedButton(
                selected = tab == SidebarTab.CARD,
                onClick = { onTab(SidebarTab.CARD) },
                shape = RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp),
                icon = {},
            ) { Text(Strings.get("ai.cards.view.title"), fontSize = 12.sp, maxLines = 1) }
        }
        // Repeats the selected tab's label. It uses the same keys as the buttons, so renaming a
        // tab means changing both places.
        Text(
            when (tab) {
                SidebarTab.PAGES -> Strings.get("reader.sidebar.pages")
                SidebarTab.ANNOTATIONS -> Strings.get("reader.annotations")
                SidebarTab.OUTLINE -> Strings.get("reader.sidebar.outline")
                SidebarTab.BOOKMARKS -> Strings.get("reader.sidebar.bookmarks")
                SidebarTab.SIMILAR -> Strings.get("similar.title")
                SidebarTab.CARD -> Strings.get("ai.cards.view.title")
            },
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun ThumbnailList(state: ReaderState) {
    // Turns the 120 dp thumbnail width into pixels, truncating the result. For example, a density
    // of 1.75 gives 210 px and a density of 2.0 gives 240 px. This matches the 120.dp column width
    // in ThumbnailItem.
    val density = LocalDensity.current.density
    // Thumbnails are 120 dp wide, rendered at the screen's pixel density
    val widthPx = (120 * density).toInt()
    // The list starts scrolled to the current page. Because the state is remembered per
    // ReaderState, later page changes do not move the list; only a new ReaderState does.
    val listState = remember(state) { LazyListState(state.currentPage) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        addThumbnailItems(state, widthPx)
    }
}

// The annotations tab: a column holding a header row with a pending-sync note and a
// toggle button, a divider, and either the history list or the annotation rows.
@Composable
private fun AnnotationsTab(state: ReaderState) {
    // Held only while AnnotationsTab is composed. Switching to another tab and back therefore
    // returns to the annotation rows.
    val showHistory = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val pending = state.pendingPushCount
            // The pending count is shown only when there is something to push and the session
            // syncs at all.
            if (pending > 0 && state.session.syncs) {
                Text(
                    Strings.get("reader.sync.pending", pending),
                    Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The empty weighted Box pushes the toggle button to the row's right end.
            Box(Modifier.weight(1f))
            // The label names the view the click switches to: it reads "annotations" while the
            // history is open.
            TextButton(onClick = { showHistory.value = !showHistory.value }) {
                Text(
                    if (showHistory.value) Strings.get("reader.annotations") else Strings.get("reader.history"),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        HorizontalDivider()
        if (showHistory.value) {
            HistoryList(state)
        } else {
            AnnotationRows(state)
        }
    }
}

// Shows the annotation list of the reader sidebar: the highlights, their notes,
// the sort order, the filter bar and the lazy list of rows.

@Composable
private fun AnnotationRows(state: ReaderState) {
    val highlights = state.annotations.highlights
    // A markup whose note is its own comment maps to itself there: it stays a row, with the comment under it.
    val notes = remember(highlights) { MarkupNotes.notesByMarkup(highlights).filter { (markupId, note) -> note.id != markupId } }
    val attached = remember(notes) { notes.values.map { it.id }.toSet() }
    // Duplicate ids are removed first, keeping the first occurrence, so each id appears once as a
    // LazyColumn key.
    val all = highlights
        .distinctBy { it.id }
        .filterNot { it.id in attached } // shown under their markup, not alone
        .sortedWith(compareBy<StoredHighlight>(::annotationRowPage, ::annotationRowTop))
    // This check runs before filtering, so the empty message appears only when no rows exist at
    // all. A filter that matches nothing still shows the bar above an empty list.
    if (all.isEmpty()) {
        Empty(Strings["reader.annotations.empty"])
        return
    }
    val filter = state.annotationFilter
    // Chips are built from all rows, not only the filtered ones.
    val choices = remember(all) { AnnotationFilterChoices.of(all) }
    // Filtering is recomputed only when the row list or the filter changes.
    val rows = remember(all, filter) { filter.apply(all) }
    // A chip change writes state.annotationFilter; the next composition reads it back here as
    // filter.
    AnnotationFilterBar(filter, choices, onChange = { selectAnnotationFilter(state, it) })
    LazyColumn(Modifier.fillMaxSize()) { addAnnotationRowItems(rows, state, notes) }
}

// Draws a single note line in the reader sidebar: a note icon
// followed by the comment text in italic.
@Composable
internal fun CommentLine(comment: String) {
    // Drawn as a note icon plus italic text cut off with an ellipsis after three lines.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.StickyNote2,
            contentDescription = Strings.get("reader.kind.note"),
            modifier = Modifier
                .padding(top = 1.dp)
                .size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = comment,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontStyle = FontStyle.Italic,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun NoteLine(state: ReaderState, note: StoredHighlight) {
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clickable {
                // The order matters: move to the page, scroll to the note's first rect, then open
                // the note. When the note has no rects, scrollTo receives a null position.
                state.goToPage(note.pageIndex)
                val location = note.pageRects.firstOrNull()
                // Scroll to the lower edge of the note's first rect on its page.
                state.scrollTo(note.pageIndex, location?.let { max(it.top, it.bottom) })
                state.showNote(note.id)
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.StickyNote2,
            contentDescription = Strings.get("reader.kind.note"),
            modifier = Modifier.padding(top = 1.dp).size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Null or blank note text falls back to the localized empty-note label.
        Text(
            note.text?.ifBlank { null } ?: Strings.get("reader.note.empty"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontStyle = FontStyle.Italic,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun HistoryList(state: ReaderState) {
    val items = state.history
    if (items.isEmpty()) {
        Empty(Strings.get("reader.history.empty"))
        return
    }
    // Newest first. A click jumps to the change's page.
    LazyColumn(Modifier.fillMaxSize()) {
        // asReversed gives a reversed view without copying. History ids become keys, so each must
        // be unique within the list.
        items(items.asReversed(), key = { it.id }) { item ->
            // A row with a page jumps there; restorable rows offer a restore.
            HistoryListItem(state, item)
            HorizontalDivider()
        }
    }
}

/** Localized action line for one change. */
internal fun historyAction(item: AnnotationDocModel.HistoryRow): String {
    // Actions not listed fall back to the "updated" text.
    val key = when (item.action) {
        "created" -> "reader.history.created"
        "updated" -> "reader.history.updated"
        "deleted" -> "reader.history.deleted"
        "restored" -> "reader.history.restored"
        "conflictKeptLocal" -> "reader.history.conflictLocal"
        "conflictKeptRemote" -> "reader.history.conflictRemote"
        "syncedFromRemote" -> "reader.history.synced"
        "undid" -> "reader.history.undid"
        "redid" -> "reader.history.redid"
        else -> "reader.history.updated"
    }
    // An unknown kind gives null, and listOfNotNull drops it. For example, "deleted" with
    // "underline" yields the deleted text, " · ", then the underline text, while "deleted" with an
    // unknown kind yields the deleted text alone.
    val kind = when (item.kind) {
        "highlight" -> Strings.get("reader.highlight")
        "underline" -> Strings.get("reader.underline")
        "sticky_note" -> Strings.get("reader.kind.note")
        else -> null
    }
    return listOfNotNull(Strings.get(key), kind).joinToString(" · ")
}

@Composable
private fun OutlineList(state: ReaderState) {
    // Load the outline whenever the open document changes.
    val document = state.document
    LaunchedEffect(document) { state.loadOutline() }
    val rows = state.outline
    when {
        // Null means the outline has not loaded yet; an empty list means the document has none.
        rows == null -> Empty(Strings.get("reader.outline.loading"))
        rows.isEmpty() -> Empty(Strings.get("reader.outline.none"))
        else -> LazyColumn(Modifier.fillMaxSize()) {
            // Keys are positions, so after a reload the items are matched by index rather than by
            // title.
            itemsIndexed(rows, key = { index, _ -> index }) { index, row ->
                val active = index == rows.indexOfLast { it.pageIndex <= state.currentPage }
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { state.goToPage(row.pageIndex) }
                        .background(if (active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                        .padding(start = (8 + row.depth * 14).dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        row.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // Page indexes are zero-based, so they are shown plus one.
                    Text((row.pageIndex + 1).toString(), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
private fun BookmarkList(state: ReaderState) {
    // A sorted copy, so bookmarks list in page order whatever order the state keeps them in.
    val pages = state.bookmarks.sorted()
    Column(Modifier.fillMaxSize()) {
        // The argument-less toggle acts on the current page. The icon and label below check the
        // same membership to say whether it will add or remove.
        TextButton(onClick = { state.toggleBookmark() }, modifier = Modifier.padding(horizontal = 4.dp)) {
            Icon(
                if (state.bookmarks.contains(state.currentPage)) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (state.bookmarks.contains(state.currentPage)) {
                    Strings.get("reader.bookmark.remove", (state.currentPage + 1).toString())
                } else {
                    Strings.get("reader.bookmark.add", (state.currentPage + 1).toString())
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        HorizontalDivider()
        if (pages.isEmpty()) {
            Empty(Strings.get("reader.bookmarks.none"))
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Page numbers serve as keys, so each page must appear at most once.
                items(pages, key = { it }) { page ->
                    Row(Modifier.fillMaxWidth().clickable { state.goToPage(page) }.padding(horizontal = 8.dp, vertical = 6.dp)) {
                        Text(
                            Strings.get("reader.page.edit.title", (page + 1).toString()),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Calls toggleBookmark with the listed page, which is already bookmarked,
                        // rather than the current page.
                        TextButton(onClick = { state.toggleBookmark(page) }) {
                            Text(Strings.get("common.delete"), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PageNumPill(text: String) {
    // Modifier order matters here: the outer 4 dp padding stays outside the clipped translucent
    // background, and the inner padding sits inside it around the text.
    Text(
        text,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x99000000))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    )
}

@Composable
private fun Empty(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(12.dp)
    )
}

// This file holds part of the thumbnail list in the reader sidebar: the composable
// that draws one page's thumbnail, its number, its bookmark mark and its selection border.
@Composable
private fun LazyItemScope.ThumbnailItem(widthPx: Int, state: ReaderState, page: Int) {
    // Keyed on page, so a reused item shows no image rather than the previous page's thumbnail
    // until the new render arrives.
    var image by remember(page) { mutableStateOf<ImageBitmap?>(null) }
    // Renders the page thumbnail again whenever the page or the target width changes.
    LaunchedEffect(page, widthPx) { image = state.thumbnail(pageIndex = page, widthPx = widthPx) }
    val isCurrent = page == state.currentPage
    // The page's size sets the box's aspect ratio. For example, 612 by 792 gives about 0.773, so
    // the 120 dp box is about 155 dp tall. Both sides must be positive, because aspectRatio
    // rejects a ratio that is not above zero.
    val size: Size = state.pageSizes[page]
    Column(
        modifier = Modifier
            .width(120.dp)
            .clickable { state.goToPage(page) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A white box with a border is drawn before the image exists. A 3 dp primary border marks
        // the current page; every other page gets a 1 dp border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(size.width.toFloat() / size.height)
                .background(Color.White)
                .border(
                    width = if (isCurrent) 3.dp else 1.dp,
                    color = if (isCurrent) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outlineVariant,
                    shape = RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            image?.let {
                // The 2 dp inset keeps the image from covering the border.
                Image(it, null, Modifier.fillMaxSize().padding(2.dp))
            }
            // A bookmarked page gets an icon in the box's top-right corner.
            if (page in state.bookmarks) {
                Icon(
                    imageVector = Icons.Outlined.Bookmark,
                    contentDescription = Strings["reader.sidebar.bookmarks"],
                    modifier = Modifier.align(Alignment.TopEnd).size(18.dp),
                    tint = MaterialTheme.colorScheme.secondary,
                )
            }
        }
        Text(
            text = (page + 1).toString(),
            style = MaterialTheme.typography.labelSmall,
            color = if (isCurrent) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/*
 * Builders for the reader sidebar's thumbnail, annotation, history, outline and
 * bookmark lists, and the labels used by their buttons. Declared elsewhere in this
 * file and used here:
 *
 *   private fun annotationsShowHistory(showHistory: MutableState<Boolean>): Boolean
 *   private fun thumbnailKey(it: Int): Any
 *   @Composable private fun thumbnailItem(widthPx: Int, state: ReaderState, scope: LazyItemScope, page: Int)
 *   annotationRowItem, historyRowItem, outlineRowItem, bookmarkPageItem
 */
private fun LazyListScope.addThumbnailItems(state: ReaderState, widthPx: Int) {
    // One item per page, keyed by its index from 0 to pageCount - 1.
    items(state.pageCount, key = { it }) { page ->
        ThumbnailItem(widthPx, state, page)
    }
}

@Composable
private fun RowScope.annotationsToggleLabel(showHistory: MutableState<Boolean>) {
    // An icon followed by a label that names the history when it is closed and the way back when
    // it is open.
    Icon(
        imageVector = Icons.Outlined.History,
        contentDescription = null,
        modifier = Modifier.size(16.dp).padding(end = 4.dp),
    )
    Text(Strings[if (showHistory.value) "reader.sidebar.historyBack" else "reader.sidebar.history"])
}

// Sort keys for annotation rows: by page, then from the top of the page downwards.
private fun annotationRowPage(it: StoredHighlight): Comparable<*> = it.pageIndex

/**
 * Uses the larger of the first rect's top and bottom, negated, so the higher value sorts first.
 * For example, values of 700 and 300 give keys -700 and -300, so the 700 row comes first. A row
 * with no rects gets 0, which places it after rects with positive values on the same page.
 */
private fun annotationRowTop(it: StoredHighlight): Comparable<*> =
    -(it.pageRects.firstOrNull()?.let { r -> maxOf(r.top, r.bottom) } ?: 0f)

private fun selectAnnotationFilter(state: ReaderState, it: AnnotationFilter) {
    // Writing this field is what refilters the list, because AnnotationRows reads
    // state.annotationFilter on its next composition.
    state.annotationFilter = it
}

private fun annotationRowKey(it: StoredHighlight): Any = it.id

private fun LazyListScope.addAnnotationRowItems(
    rows: List<StoredHighlight>,
    state: ReaderState,
    notes: Map<String, StoredHighlight>,
) {
    // One AnnotationRowItem is built from the same rows and notes as the list, and each item gives
    // it only its index.
    val row = AnnotationRowItem(rows, state, notes)
    itemsIndexed(rows, key = { _, it -> annotationRowKey(it) }) { index, _ -> with(row) { invoke(index) } }
}

private fun historyRowKey(it: AnnotationDocModel.HistoryRow): Any = it.id

private fun LazyListScope.addHistoryItems(
    rows: List<AnnotationDocModel.HistoryRow>,
    state: ReaderState,
) {
    // Rows are keyed by history id and drawn without the dividers that HistoryList adds.
    items(rows, key = { historyRowKey(it) }) { row -> HistoryListItem(state, row) }
}

private fun LazyListScope.addOutlineItems(state: ReaderState, rows: List<ReaderState.OutlineRow>) {
    // When the outline is estimated, a note is placed as the first list item. This shifts list
    // positions by one, but the indexes passed to OutlineRowItem still count from the start of
    // rows.
    if (state.outlineEstimated) {
        item {
            Text(
                Strings["reader.outline.estimated"],
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
    val row = OutlineRowItem(rows, state)
    // These items have no explicit key, so the list falls back to positional keys.
    items(rows.size) { index -> with(row) { invoke(index) } }
}

@Composable
private fun RowScope.bookmarkToggleLabel(state: ReaderState) {
    // Reads "remove" when the current page is bookmarked and "add" otherwise.
    Text(
        Strings[
            if (state.currentPage in state.bookmarks) "reader.bookmark.remove"
            else "reader.bookmark.add",
        ],
    )
}

private fun bookmarkPageKey(it: Int): Any = it

private fun LazyListScope.addBookmarkItems(pages: List<Int>, state: ReaderState) {
    val item = BookmarkListItem(pages, state)
    // Keyed by page number. The item is called with the LazyItemScope receiver and the page's
    // index in pages.
    itemsIndexed(pages, key = { _, it -> bookmarkPageKey(it) }) { index, _ -> item(this, index) }
}
