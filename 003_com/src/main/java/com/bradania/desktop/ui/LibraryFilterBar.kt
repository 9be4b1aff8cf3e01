/*
 * Compose controls that read and change a DesktopLibrary's filter state: smart-view chips with
 * counts, a group picker, a folder dropdown, the tag filter button and a sort menu. Each control
 * takes its highlight or label from the library's current selection and writes back only through
 * the library's select methods or its sort property. The folder dropdown turns the folder tree
 * into depth-indented rows with orderedFolders, and it switches to a fixed-size lazy column once
 * there are many folders. Every label is looked up by key through Strings.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.SmartView
import com.bradania.mendeley.mendeley.MendeleyClient

/** From this many folders on, the picker renders through a lazy column. */
private const val LAZY_FOLDER_MENU_FROM = 100
/**
 * The lazy folder menu gets a fixed width and height because a lazy column cannot be measured with
 * unbounded height, and the menu's own content column places no bound on its height.
 */
private val FOLDER_MENU_WIDTH = 320.dp
private val FOLDER_MENU_HEIGHT = 480.dp

@Composable
fun SmartViewChips(library: DesktopLibrary) {
    // Counts are read once per composition. A view with no entry in the map shows 0.
    val counts = library.viewCounts()
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (v in SmartView.entries) {
            // A chip is highlighted only while no folder is selected. Picking a folder clears
            // every chip's highlight even though library.view keeps its value.
            val sel = library.view == v && library.folderId == null
            Row(
                Modifier.clip(MaterialTheme.shapes.small)
                    .background(
                        if (sel) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
                    )
                    .border(1.dp, if (sel) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
                    .clickable { library.selectView(v) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    viewLabel(v),
                    color = if (sel) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The ALL chip is the only one shown without a count.
                if (v != SmartView.ALL) {
                    val n = counts[v] ?: 0
                    Text(
                        " $n",
                        color = if (sel) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * The when is exhaustive, so a new SmartView entry will not compile until it has a key.
 * READ_NOT_CITED takes its key from the latex namespace instead of library.view.
 */
fun viewLabel(v: SmartView): String = Strings.get(
    when (v) {
        SmartView.ALL -> "library.view.all"
        SmartView.RECENTLY_ADDED -> "library.view.recentlyAdded"
        SmartView.UNREAD -> "library.view.unread"
        SmartView.IN_PROGRESS -> "library.view.inProgress"
        SmartView.DOWNLOADED -> "library.view.downloaded"
        SmartView.RECENTLY_OPENED -> "library.view.recent"
        SmartView.STARRED -> "library.view.starred"
        SmartView.AUTHORED -> "library.view.authored"
        SmartView.UNSORTED -> "library.view.unsorted"
        SmartView.DUPLICATES -> "library.view.duplicates"
        SmartView.TRASH -> "library.view.trash"
        SmartView.READ_NOT_CITED -> "latex.view_read_not_cited"
    },
)

@Composable
fun GroupPicker(library: DesktopLibrary) {
    // With no groups the picker renders nothing, so only the personal library is reachable.
    if (library.groups.isEmpty()) return
    // Menu visibility is local UI state. Every item resets it to false after selecting, so the
    // menu closes on each choice.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            // A null group stands for the personal library, which matches the first menu item
            // selecting null.
            Text(library.group?.name ?: Strings.get("library.personal"), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(Strings.get("library.personal")) }, onClick = { library.selectGroup(null); open = false })
            for (g in library.groups) {
                DropdownMenuItem(text = { Text(g.name) }, onClick = { library.selectGroup(g); open = false })
            }
        }
    }
}

@Composable
fun FolderAndSort(library: DesktopLibrary) {
    var foldersOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Falls back to the "all" label when folderId is null or matches none of the loaded
            // folders.
            val current = library.folders.firstOrNull { it.id == library.folderId }?.name ?: Strings.get("library.all")
            TextButton(onClick = { foldersOpen = true }) {
                Text(
                    "${Strings.get("library.folders")}: $current",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = foldersOpen, onDismissRequest = { foldersOpen = false }) {
                // The tree is flattened again only when the folders list changes, not on every
                // recomposition of the open menu.
                val items = remember(library.folders) { orderedFolders(library.folders) }
                // Both branches below share this lambda, so the "all folders" entry renders the
                // same way at the top of either layout.
                val selectAll: @Composable () -> Unit = {
                    DropdownMenuItem(
                        text = { Text(Strings.get("library.allFolders")) },
                        onClick = { library.selectFolder(null); foldersOpen = false },
                    )
                }
                // For example, 99 folders render as plain menu items, while 100 or more render
                // through the bounded lazy column.
                if (items.size < LAZY_FOLDER_MENU_FROM) {
                    selectAll()
                    for ((f, depth) in items) {
                        DropdownMenuItem(
                            text = { Text("  ".repeat(depth) + f.name) },
                            onClick = { library.selectFolder(f.id); foldersOpen = false },
                        )
                    }
                } else {
                    LazyColumn(Modifier.width(FOLDER_MENU_WIDTH).height(FOLDER_MENU_HEIGHT)) {
                        item(key = "all") { selectAll() }
                        // Rows are keyed by folder id, so a row keeps its identity while the list
                        // is recomputed.
                        items(items, key = { it.first.id }) { (f, depth) ->
                            DropdownMenuItem(
                                text = { Text("  ".repeat(depth) + f.name) },
                                onClick = { library.selectFolder(f.id); foldersOpen = false },
                            )
                        }
                    }
                }
            }
        }
        // Tag filter sits alongside the folder picker.
        TagFilterButton(library)
        Box {
            TextButton(onClick = { sortOpen = true }) {
                Text(sortLabel(library.sort))
            }
            DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                // Every Sort entry is offered. Choosing one assigns library.sort directly instead
                // of calling a select method.
                for (s in DesktopLibrary.Sort.entries) {
                    DropdownMenuItem(text = { Text(sortLabel(s)) }, onClick = { library.sort = s; sortOpen = false })
                }
            }
        }
    }
}

/**
 * An exhaustive mapping from sort order to label key, so a new Sort entry must have a key before
 * this compiles.
 */
private fun sortLabel(s: DesktopLibrary.Sort): String = Strings.get(
    when (s) {
        DesktopLibrary.Sort.RECENTLY_ADDED -> "library.sort.added"
        DesktopLibrary.Sort.RECENTLY_MODIFIED -> "library.sort.modified"
        DesktopLibrary.Sort.TITLE -> "library.sort.title"
        DesktopLibrary.Sort.YEAR -> "library.sort.year"
    },
)

/** Folders in depth-first order with their nesting depth — a tree flattened into a dropdown. */
private fun orderedFolders(folders: List<MendeleyClient.RemoteFolder>): List<Pair<MendeleyClient.RemoteFolder, Int>> {
    // Root folders are grouped under the null key, which is where walk starts.
    val byParent = folders.groupBy { it.parentId }
    // Siblings are sorted by lowercased name, so "alpha" comes before "Beta".
    val cmp = compareBy<MendeleyClient.RemoteFolder> { it.name.lowercase() }
    val out = mutableListOf<Pair<MendeleyClient.RemoteFolder, Int>>()
    fun walk(parent: String?, depth: Int) {
        // The walk only reaches folders whose parent chain leads back to a root. A parent cycle
        // such as A→B→A is never entered here, so it cannot recurse forever, and those folders
        // fall through to the orphan pass.
        for (f in byParent[parent].orEmpty().sortedWith(cmp)) {
            out.add(f to depth)
            walk(f.id, depth + 1)
        }
    }
    walk(null, 0)
    // Orphans (parent missing from the list) still need to show up somewhere.
    val seen = out.map { it.first.id }.toSet()
    // Orphans are appended flat at depth 0 after the tree, in name order. For example, if O's
    // parent is not in the list and C's parent is O, then O and C both appear at depth 0, and C is
    // not indented under O.
    for (f in folders.filter { it.id !in seen }.sortedWith(cmp)) out.add(f to 0)
    return out
}
