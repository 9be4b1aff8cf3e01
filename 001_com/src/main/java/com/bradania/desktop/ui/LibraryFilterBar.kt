/*
 * Builds the library's filter bar in Compose: smart-view chips with counts, a group chooser, a
 * collection picker, a tag filter button and a sort menu. Every widget reads its state from a
 * `DesktopLibrary` and writes back through that library's select and pick methods or its `sort`
 * property. The widgets keep only local flags for whether each menu is open. The collection menu
 * takes its rows from `collectionOutline`, passing the collapsed set and query held by
 * `collectionTree`. It then renders them as plain menu items or as a bounded lazy column, and both
 * paths draw each row with `FolderMenuRow`.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings as S
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.SmartView
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.library.CollectionOutline
import com.bradania.mendeley.library.CollectionOutlineState

/** Collections at or past this count drop from a plain menu into a virtualized column. */
private const val LAZY_FOLDER_MENU_FROM: Int = 100
/**
 * Also sets the filter field's width, so the field lines up with the lazy column below it.
 */
private val FOLDER_MENU_WIDTH = 320.dp
/**
 * Gives the lazy column a fixed height. Dropdown menu content already scrolls vertically, so a
 * lazy column with an unbounded height could not be measured inside it.
 */
private val FOLDER_MENU_HEIGHT = 480.dp

/** Collection row geometry. The disclosure slot has a fixed width in every row of a nested
 *  outline, leaf or not, so names at the same depth start on one column. Rows are at least
 *  [FOLDER_ROW_HEIGHT] tall.
 */
private val FOLDER_DEPTH_INDENT = 16.dp
/**
 * Worked example: in a nested outline, a row at depth 2 starts its name at 4 + 16×2 + 32 = 68dp
 * from the row's left edge.
 */
private val DISCLOSURE_WIDTH = 32.dp
private val FOLDER_ROW_HEIGHT = 48.dp

/** Wrapping row of the smart-view filter chips (All / Recently added / Unread / …) with the
 *  matching per-view counts. A chip shows as selected only while no folder filter is set.
 */
@Composable
fun SmartViewChips(library: DesktopLibrary) {
    // Counts are read once per composition. A view with no entry in the map shows 0 rather than
    // being skipped.
    val counts = library.viewCounts()
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The LaTeX mark-derived view is only listed while marks are shown.
        SmartView.entries
            .filter { it != SmartView.READ_NOT_CITED || LaTeXFamilyState.showsMarks }
            .forEach { view ->
            val selected = library.view == view && library.folderId == null
            // The same shape is used for the clip and the border, so the outline follows the
            // rounded corners.
            val shape = MaterialTheme.shapes.small
            // The modifier order matters. Clipping before `clickable` bounds the ripple to the
            // shape, and padding after it makes the whole padded chip the hit area. A selected
            // chip fills and outlines with the same color, so its border blends in.
            Row(
                modifier = Modifier
                    .clip(shape)
                    .background(
                        if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
                    )
                    .border(
                        1.dp,
                        if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.outlineVariant,
                        shape,
                    )
                    .clickable { library.selectView(view) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `viewLabel` supplies the chip's label text.
                Text(
                    viewLabel(view),
                    color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Every view except ALL shows its count after the label.
                if (view != SmartView.ALL) {
                    // The leading space separates the count from the label. A selected chip's
                    // count is dimmed to 70% alpha of its text color.
                    Text(
                        " " + (counts[view] ?: 0),
                        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * This `when` is exhaustive over `SmartView`, so adding a view fails to compile until a label is
 * given. `READ_NOT_CITED` takes its text from the LaTeX string keys rather than the library ones.
 */
fun viewLabel(view: SmartView): String = when (view) {
    SmartView.ALL -> S["library.view.all"]
    SmartView.RECENTLY_ADDED -> S["library.view.recentlyAdded"]
    SmartView.UNREAD -> S["library.view.unread"]
    SmartView.IN_PROGRESS -> S["library.view.inProgress"]
    SmartView.DOWNLOADED -> S["library.view.downloaded"]
    SmartView.RECENTLY_OPENED -> S["library.view.recent"]
    SmartView.STARRED -> S["library.view.starred"]
    SmartView.AUTHORED -> S["library.view.authored"]
    SmartView.UNSORTED -> S["library.view.unsorted"]
    SmartView.DUPLICATES -> S["library.view.duplicates"]
    SmartView.TRASH -> S["library.view.trash"]
    SmartView.READ_NOT_CITED -> S["latex.view_read_not_cited"]
}

/**
 * Visible group chooser, shown only when the library has groups.
 */
@Composable
fun GroupPicker(library: DesktopLibrary) {
    // Returning here, before `remember`, means nothing is emitted and no menu state exists when
    // the library has no groups.
    if (library.groups.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // A null `group` stands for the personal library. That matches `selectGroup(null)` in the
        // first menu item below.
        TextButton(onClick = { open = true }) {
            Text(
                library.group?.name ?: S["library.personal"],
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Each item applies its choice and then closes the menu itself; dismissing the menu by
        // clicking outside it only closes it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text(S["library.personal"]) },
                onClick = {
                    library.selectGroup(null)
                    open = false
                },
            )
            // Groups are listed after the personal entry, in the order `library.groups` holds
            // them.
            library.groups.forEach { group ->
                DropdownMenuItem(
                    text = { Text(group.name) },
                    onClick = {
                        library.selectGroup(group)
                        open = false
                    },
                )
            }
        }
    }
}

/**
 * Lays out one row: the collection picker takes the leftover width, followed by the tag filter and
 * the sort menu. The two open flags are independent, so each menu opens only from its own button.
 */
@Composable
fun FolderAndSort(library: DesktopLibrary) {
    var foldersOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Collection picker; large libraries get a fixed-size virtualized list inside the menu.
        Box(Modifier.weight(1f)) {
            // The id is looked up in the flat `folders` list. If `folderId` is null or matches no
            // folder, the button shows the "all" label.
            val folder = library.folders.firstOrNull { it.id == library.folderId }
            val name = folder?.name ?: S["library.all"]
            TextButton(onClick = { foldersOpen = true }) {
                Text(
                    S["library.folders"] + ": " + name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = foldersOpen, onDismissRequest = { foldersOpen = false }) {
                // `FolderMenu` receives the close callback so that picking a row, or the "all"
                // entry, closes the menu.
                FolderMenu(library) { foldersOpen = false }
            }
        }

        // Tag filter.
        TagFilterButton(library)

        Box {
            // The button shows the current sort. The menu lists every `Sort` entry in declaration
            // order, and a choice is applied by assigning `library.sort` directly.
            TextButton(onClick = { sortOpen = true }) { Text(sortLabel(library.sort)) }
            DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                DesktopLibrary.Sort.entries.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(sortLabel(s)) },
                        onClick = {
                            library.sort = s
                            sortOpen = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Exhaustive over `DesktopLibrary.Sort`, so a new sort needs a label here before it compiles.
 */
private fun sortLabel(s: DesktopLibrary.Sort): String = when (s) {
    DesktopLibrary.Sort.RECENTLY_ADDED -> S["library.sort.added"]
    DesktopLibrary.Sort.RECENTLY_MODIFIED -> S["library.sort.modified"]
    DesktopLibrary.Sort.TITLE -> S["library.sort.title"]
    DesktopLibrary.Sort.YEAR -> S["library.sort.year"]
}

/**
 * The collection picker body: an optional filter field, then the outline's display
 * [rows][CollectionOutline.rows], either as plain menu content or as a bounded lazy column.
 *
 * Rows are self-contained ([FolderMenuRow]) so both render paths share the same content.
 */
@Composable
private fun FolderMenu(library: DesktopLibrary, onPicked: () -> Unit) {
    // The outline state holds the query and collapse state that the user edits. The outline turns
    // that state into display rows.
    val tree: CollectionOutlineState = library.collectionTree
    val outline = library.collectionOutline
    // Read once per composition. It hides the "all" entry, disables disclosure toggles and selects
    // the empty-result message.
    val filtering = tree.isFiltering
    // The outline decides from the current query whether the filter field is offered at all.
    if (outline.offersFilter(tree.query)) {
        FolderFilterField(tree)
    }
    // The collapsed set is looked up for `library.collectionLibrary`, and the same key is passed
    // when a row is toggled.
    val rows = outline.rows(tree.collapsed(library.collectionLibrary), tree.query)
    // Computed once for the whole menu, so either every row gets a disclosure slot or none does,
    // keeping names aligned.
    val nesting = outline.hasNesting

    // The "all" entry is not a collection match, so it is hidden while filtering.
    val all: @Composable () -> Unit = {
        if (!filtering) {
            // Clearing the folder filter also lets the smart-view chips show a selection again,
            // since a chip is marked selected only while `folderId` is null.
            DropdownMenuItem(
                text = { Text(S["library.all"]) },
                onClick = {
                    library.selectFolder(null)
                    onPicked()
                },
            )
        }
    }
    // Picking goes through `pickCollection` and closes the menu. Toggling only changes expansion
    // and leaves the menu open.
    val folderRow: @Composable (CollectionOutline.Row) -> Unit = { row ->
        FolderMenuRow(
            row = row,
            nesting = nesting,
            filtering = filtering,
            onToggle = { tree.toggle(row.folder.id, library.collectionLibrary) },
            onPick = {
                library.pickCollection(row.folder.id)
                onPicked()
            },
        )
    }

    when {
        // A filter with no matches shows a message instead of an empty menu.
        filtering && rows.isEmpty() ->
            Text(
                S["library.collections.filter.none"],
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        // Smaller lists stay regular menu content.
        rows.size < LAZY_FOLDER_MENU_FROM -> {
            // For example, 99 rows take this path, while 100 rows reach the lazy column because
            // the threshold is inclusive.
            all()
            rows.forEach { row -> folderRow(row) }
        }
        // Large lists get a bounded virtualized column.
        else ->
            LazyColumn(Modifier.width(FOLDER_MENU_WIDTH).height(FOLDER_MENU_HEIGHT)) {
                // The "all" entry uses a fixed key, and rows are keyed by folder id. This keeps
                // item state attached to the same collection when rows appear or vanish on
                // collapse, so the ids need to be unique among the rows.
                if (!filtering) {
                    item("all") { all() }
                }
                items(rows, key = { it.folder.id }) { row ->
                    folderRow(row)
                }
            }
    }
}

/**
 * Text field that narrows the collection outline through [CollectionOutlineState.query],
 * with a clear button while a query is entered.
 */
@Composable
private fun FolderFilterField(tree: CollectionOutlineState) {
    // The field renders from the state's query and writes each edit straight back, so the outline
    // rows recompute as the user types.
    val query = tree.query
    OutlinedTextField(
        value = query,
        onValueChange = { tree.query = it },
        modifier = Modifier.width(FOLDER_MENU_WIDTH).padding(horizontal = 8.dp, vertical = 4.dp),
        textStyle = MaterialTheme.typography.bodyMedium,
        placeholder = { Text(S["library.collections.filter"]) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp)) },
        trailingIcon = if (query.isEmpty()) null else {
            {
                // Clearing sets the query to empty. That also removes this trailing icon, because
                // it is built only while the query is non-empty.
                val clear = S["troubleshoot.clear"]
                IconTip(clear) {
                    IconButton(onClick = { tree.query = "" }) {
                        Icon(Icons.Outlined.Close, contentDescription = clear)
                    }
                }
            }
        },
        singleLine = true,
    )
}

/**
 * One collection row, indented by its depth: an expand/collapse toggle when the outline
 * nests, then the name.
 */
@Composable
private fun FolderMenuRow(
    row: CollectionOutline.Row,
    nesting: Boolean,
    filtering: Boolean,
    onToggle: () -> Unit,
    onPick: () -> Unit,
) {
    // Padding comes after `clickable`, so the depth indent stays inside the click area. For
    // example, a depth-3 row gets a start padding of 4 + 16×3 = 52dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = FOLDER_ROW_HEIGHT)
            // Intrinsic height lets the disclosure slot fill the row's height.
            .height(IntrinsicSize.Min)
            .clickable(onClick = onPick)
            .padding(start = 4.dp + FOLDER_DEPTH_INDENT * row.depth, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A flat outline gets an 8dp spacer instead of the disclosure slot.
        if (nesting) {
            // Disclosure is disabled while filtering.
            val active = row.hasChildren && !filtering
            // When the slot is inactive, such as for a leaf or while filtering, it is not
            // clickable. A click there therefore reaches the row and picks the collection. When
            // active, the slot takes the click and only toggles expansion.
            Box(
                modifier = Modifier.fillMaxHeight().width(DISCLOSURE_WIDTH)
                    .then(if (active) Modifier.clickable(role = Role.Button, onClick = onToggle) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                if (active) {
                    // The tooltip and accessibility label describe the action a click will take,
                    // based on the current expansion.
                    val label = S[
                        if (row.isExpanded) "library.collections.hide"
                        else "library.collections.show",
                    ]
                    // Theme colors: the toggle follows the light/dark scheme instead of a
                    // fixed tint.
                    IconTip(label) {
                        // The right arrow is auto-mirrored, so it points the other way in
                        // right-to-left layouts.
                        Icon(
                            if (row.isExpanded) Icons.Outlined.KeyboardArrowDown
                            else Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            contentDescription = label,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
        // Rows whose `isMatch` is false are drawn in the muted variant color. Matching rows use
        // the normal surface text color.
        Text(
            row.folder.name,
            color = if (row.isMatch) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
