/*
 * Renders a toolbar button whose icon reflects AppPrefs.scrollDirection and a dropdown listing
 * every ScrollDirection. Choosing an entry closes the menu and stores the choice through
 * AppPrefs.updateScrollDirection, after which the button icon and the check mark follow the new
 * value.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.ui.AppPrefs

/**
 * The page layout menu: one fitted page at a time, a vertical scroll or a horizontal one
 * ([AppPrefs.scrollDirection], which the page list lays the pages out by). The button shows the
 * layout in use.
 */
@Composable
internal fun LayoutMenuButton(state: ReaderState) {
    // Whether the menu is open is local to this composable and survives recomposition only through
    // remember.
    var open by remember { mutableStateOf(false) }
    val label = Strings.get("reader.layout.menu")
    // Read on each composition; every menu entry is compared with this value to place the check
    // mark.
    val current = AppPrefs.scrollDirection
    Box {
        IconTip(label) {
            // Stays disabled until a document is open.
            FlatButton(onClick = { open = true }, enabled = state.document != null, compact = true) {
                Icon(current.icon, label, modifier = Modifier.size(IconSize))
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Entries appear in enum declaration order.
            ScrollDirection.entries.forEach { direction ->
                DropdownMenuItem(
                    // The label key is built from the constant's name, e.g. reader.layout.paged.
                    text = { Text(Strings.get("reader.layout.${direction.name.lowercase()}")) },
                    onClick = {
                        open = false
                        AppPrefs.updateScrollDirection(direction)
                    },
                    leadingIcon = { Icon(direction.icon, contentDescription = null) },
                    trailingIcon = { if (direction == current) Icon(Icons.Outlined.Check, contentDescription = null) },
                )
            }
        }
    }
}

/**
 * The when is exhaustive, so a new ScrollDirection must get an icon here before this compiles.
 */
private val ScrollDirection.icon: ImageVector
    get() = when (this) {
        ScrollDirection.PAGED -> Icons.Outlined.AutoStories
        ScrollDirection.VERTICAL -> Icons.Outlined.ViewAgenda
        ScrollDirection.HORIZONTAL -> Icons.Outlined.ViewColumn
    }
