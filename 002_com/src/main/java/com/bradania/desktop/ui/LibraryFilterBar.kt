/*
 * Builds the library's filter bar in Compose: smart-view chips with item counts, a linked-group
 * picker, and a row holding the folder menu, tag filter and sort menu. Each control reads from the
 * DesktopLibrary it is given and writes choices back through that library's methods or properties.
 * The only local state is the remembered flags that open and close each dropdown. The folder menu
 * draws rows from the library's collection outline, and its filter query and collapsed state live
 * in the shared CollectionOutlineState. Typing in the filter field or toggling a folder therefore
 * recomposes the rows, and a long outline is drawn in a fixed-size lazy column.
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
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.SmartView
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.library.CollectionOutline
import com.bradania.zotero.library.CollectionOutlineState

/**
 * Row count at which the folder menu switches to a LazyColumn: 99 rows are composed plainly, 100
 * or more go lazy.
 */
private const val LAZY_FOLDER_MENU_FROM = 100
private val FOLDER_MENU_WIDTH = 320.dp
/**
 * The lazy folder column gets this fixed height, and FOLDER_MENU_WIDTH as its width, so that it
 * has bounded constraints inside the dropdown menu.
 */
private val FOLDER_MENU_HEIGHT = 480.dp
/**
 * Added once per depth level to the row's start padding. A row at depth 2 starts at 4dp + 16dp * 2
 * = 36dp.
 */
private val FOLDER_DEPTH_INDENT = 16.dp
/**
 * Width of the disclosure strip, which is reserved only when the outline has nesting.
 */
private val DISCLOSURE_WIDTH = 32.dp
private val FOLDER_ROW_HEIGHT = 48.dp

/** Smart-view chips with their item counts. */
@Composable
fun SmartViewChips(library: DesktopLibrary) {
    // Counts are read on each composition. A view missing from the map shows 0.
    val counts = library.viewCounts()
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (view in SmartView.entries) {
            // A chip is highlighted only while no folder is picked, so once a folder is selected
            // no chip looks selected, even though library.view keeps its value.
            val selected = library.view == view && library.folderId == null
            Row(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.small)
                    .background(
                        if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
                    )
                    .border(
                        1.dp,
                        if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.outlineVariant,
                        MaterialTheme.shapes.small,
                    )
                    .clickable { library.selectView(view) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    viewLabel(view),
                    color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The ALL chip shows only its label and no count.
                if (view != SmartView.ALL) {
                    Text(
                        " ${counts[view] ?: 0}",
                        color = if (selected) {
                            // The count on a selected chip uses the on-container color at 70%
                            // alpha, so it reads dimmer than the label.
                            MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                        } else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Maps every SmartView entry to its localized label. The when has no else branch, so a new enum
 * entry will not compile until it gets a label here.
 */
fun viewLabel(view: SmartView): String = when (view) {
    SmartView.ALL -> Strings["library.view.all"]
    SmartView.UNREAD -> Strings["library.view.unread"]
    SmartView.IN_PROGRESS -> Strings["library.view.inProgress"]
    SmartView.DOWNLOADED -> Strings["library.view.downloaded"]
    SmartView.RECENTLY_OPENED -> Strings["library.view.recent"]
    SmartView.STARRED -> Strings["library.view.starred"]
    SmartView.RECENTLY_ADDED -> Strings["library.view.recentlyAdded"]
    SmartView.UNSORTED -> Strings["library.view.unsorted"]
    SmartView.DUPLICATES -> Strings["library.view.duplicates"]
    SmartView.TRASH -> Strings["library.view.trash"]
}

/** The linked-group picker. */
@Composable
fun GroupPicker(library: DesktopLibrary) {
    // With no linked groups the picker is not drawn at all, and nothing below, including the
    // remembered open flag, is composed.
    if (library.groups.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            // A null group shows the personal-library label.
            Text(
                library.group?.name ?: Strings["library.personal"],
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // This item passes null to selectGroup, and the button above shows that null selection
            // as the personal label.
            DropdownMenuItem(
                text = { Text(Strings["library.all"]) },
                onClick = {
                    library.selectGroup(null)
                    open = false
                },
            )
            for (group in library.groups) {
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

/** Folder filter, tag filter and sort control. */
@Composable
fun FolderAndSort(library: DesktopLibrary) {
    var foldersOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the folder button take the remaining width, while the tag and sort
        // buttons keep their natural size.
        Box(modifier = Modifier.weight(1f)) {
            // The folder is looked up by id in library.folders. If folderId is null or not in the
            // list, the label falls back to "all".
            val current = library.folders.find { it.id == library.folderId }
            TextButton(onClick = { foldersOpen = true }) {
                Text(
                    Strings["library.folders"] + ": " + (current?.name ?: Strings["library.all"]),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = foldersOpen, onDismissRequest = { foldersOpen = false }) {
                // onPicked closes the menu after a pick. Toggling a folder's disclosure does not
                // call it, so the menu stays open while the tree is expanded or collapsed.
                FolderMenu(library) { foldersOpen = false }
            }
        }
        TagFilterButton(library)
        Box {
            TextButton(onClick = { sortOpen = true }) { Text(sortLabel(library.sort)) }
            DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                // Only the sorts the library offers.
                for (sort in library.sortsOffered()) {
                    // A pick assigns library.sort directly, then closes the menu.
                    DropdownMenuItem(
                        text = { Text(sortLabel(sort)) },
                        onClick = {
                            library.sort = sort
                            sortOpen = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Labels every Sort entry. The exhaustive when must gain a branch whenever Sort gains an entry.
 */
private fun sortLabel(sort: DesktopLibrary.Sort): String = when (sort) {
    DesktopLibrary.Sort.RECENTLY_ADDED -> Strings["library.sort.added"]
    DesktopLibrary.Sort.RECENTLY_MODIFIED -> Strings["library.sort.modified"]
    DesktopLibrary.Sort.TITLE -> Strings["library.sort.title"]
    DesktopLibrary.Sort.YEAR -> Strings["library.sort.year"]
    DesktopLibrary.Sort.CITATIONS -> Strings["library.sort.citations"]
}

/** Walks the outline rows of the shared [CollectionOutlineState].
 * Many rows go in a lazy, fixed-size column; a few stay plain. */
@Composable
private fun FolderMenu(library: DesktopLibrary, onPicked: () -> Unit) {
    // The tree holds the filter query and the collapsed folders. Both outlive the menu, so
    // reopening it keeps the last query and expansion.
    val tree = library.collectionTree
    val outline = library.collectionOutline
    // Read once per composition and passed down, so the All item, the empty message and every
    // row's disclosure agree on whether a filter is active.
    val filtering = tree.isFiltering
    // Filter field only when the outline offers one.
    if (outline.offersFilter(tree.query)) FolderFilterField(tree)
    // Rows are derived from the collapsed set of the current collection library plus the query, so
    // both a toggle and a query edit change this list.
    val rows = outline.rows(tree.collapsed(library.collectionLibrary), tree.query)
    val nesting = outline.hasNesting

    // Offered only while unfiltered.
    val all: @Composable () -> Unit = {
        if (!filtering) {
            // Picking All clears the folder through selectFolder(null).
            DropdownMenuItem(
                text = { Text(Strings["library.all"]) },
                onClick = {
                    library.selectFolder(null)
                    onPicked()
                },
            )
        }
    }

    // Returns a composable lambda rather than drawing it, so the lazy and plain branches share one
    // row builder and call it with (). A pick goes through pickCollection, and a toggle goes to
    // the tree keyed by the same folder id.
    fun row(outlineRow: CollectionOutline.Row): @Composable () -> Unit = {
        FolderMenuRow(
            row = outlineRow,
            nesting = nesting,
            filtering = filtering,
            onToggle = { tree.toggle(outlineRow.folder.id, library.collectionLibrary) },
            onPick = {
                library.pickCollection(outlineRow.folder.id)
                onPicked()
            },
        )
    }

    // The "no match" message appears only while filtering. An empty outline without a filter shows
    // just the All item.
    if (filtering && rows.isEmpty()) {
        Text(
            Strings["library.collections.filter.none"],
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else if (rows.size >= LAZY_FOLDER_MENU_FROM) {
        // The lazy branch composes only the visible rows of a large outline.
        LazyColumn(Modifier.width(FOLDER_MENU_WIDTH).height(FOLDER_MENU_HEIGHT)) {
            if (!filtering) {
                // Item keys must be unique across the whole column, including "all", so a repeated
                // folder id among the rows would fail here.
                item(key = "all") { all() }
            }
            items(rows, key = { it.folder.id }) { outlineRow -> row(outlineRow)() }
        }
    } else {
        // Plain branch for fewer than 100 rows. All comes first, matching the lazy branch's order.
        all()
        for (outlineRow in rows) row(outlineRow)()
    }
}

/** Filter field over the shared outline state. */
@Composable
private fun FolderFilterField(tree: CollectionOutlineState) {
    // The field edits tree.query in place, and FolderMenu reads that query for its rows, so each
    // keystroke recomputes the outline rows.
    OutlinedTextField(
        value = tree.query,
        onValueChange = { tree.query = it },
        modifier = Modifier.width(FOLDER_MENU_WIDTH).padding(horizontal = 8.dp, vertical = 4.dp),
        textStyle = MaterialTheme.typography.bodyMedium,
        placeholder = { Text(Strings["library.collections.filter"]) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        trailingIcon = if (tree.query.isEmpty()) {
            // The clear button is shown only once the query has text.
            null
        } else {
            {
                val clear = Strings["troubleshoot.clear"]
                IconTip(clear) {
                    // Clearing writes an empty query back to the shared state, which the row list
                    // then follows.
                    IconButton(onClick = { tree.query = "" }) {
                        Icon(Icons.Outlined.Close, contentDescription = clear)
                    }
                }
            }
        },
        singleLine = true,
    )
}

/** One clickable folder row: disclosure strip, then the folder name. */
@Composable
private fun FolderMenuRow(
    row: CollectionOutline.Row,
    nesting: Boolean,
    filtering: Boolean,
    onToggle: () -> Unit,
    onPick: () -> Unit,
) {
    // The whole row picks the folder; the depth sets the start indent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = FOLDER_ROW_HEIGHT)
            .height(IntrinsicSize.Min)
            .clickable(onClick = onPick)
            .padding(
                start = 4.dp + FOLDER_DEPTH_INDENT * row.depth,
                end = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With nesting, every row reserves the disclosure strip, so leaf names line up with names
        // that have arrows. Without nesting a fixed 8dp spacer is used instead.
        if (nesting) {
            // Disclosure toggle, clickable only when there are children to show.
            Box(
                Modifier
                    .fillMaxHeight()
                    .width(DISCLOSURE_WIDTH)
                    .then(
                        if (row.hasChildren && !filtering) {
                            // The strip has its own click handler only for expandable rows while
                            // unfiltered. Elsewhere a click on it falls through to the row's pick.
                            Modifier.clickable(role = Role.Button, onClick = onToggle)
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // No arrow is drawn while filtering, since toggling is disabled then.
                if (row.hasChildren && !filtering) {
                    // One label, chosen from the expanded state, serves as both the tooltip and
                    // the icon's content description.
                    val label = Strings[
                        if (row.isExpanded) "library.collections.hide" else "library.collections.show",
                    ]
                    IconTip(label) {
                        Icon(
                            imageVector = if (row.isExpanded) {
                                Icons.Outlined.KeyboardArrowDown
                            } else {
                                Icons.AutoMirrored.Outlined.KeyboardArrowRight
                            },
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
        Text(
            row.folder.name,
            color = if (row.isMatch) {
                // Rows whose isMatch is true use the full text color. The rest are drawn in the
                // dimmer variant color.
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
