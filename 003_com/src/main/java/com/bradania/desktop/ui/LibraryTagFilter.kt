/*
 * Compose UI for filtering the library by tag, with the selection itself held in DesktopLibrary
 * rather than here. TagFilterButton owns only whether its dropdown is open and renders TagMenu
 * inside it. TagMenu reads tagCounts() and selectedTags while composing and changes the selection
 * only through toggleTag and clearTags. SelectedTagChips shows the same selection as removable
 * pills that also call toggleTag. Both paths draw TagDot through tagColor, which reduces
 * LibraryTags.colorIndex modulo the ten-colour palette, so a tag gets the same dot colour in the
 * menu and in its chip.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.LibraryTags
import com.bradania.desktop.ui.help.IconTip

/**
 * Tag-filter surfaces over the library's tag selection: the dropdown lists the tags in use with a
 * count, and the selection is [DesktopLibrary.selectedTags]. These are the tag dot colours.
 */
private val TagColors = listOf(
    Color(0xFFFF3B30),
    Color(0xFFFF9500),
    Color(0xFFFFCC00),
    Color(0xFF34C759),
    Color(0xFF007AFF),
    Color(0xFFAF52DE),
    Color(0xFFFF2D55),
    Color(0xFF00C7BE),
    Color(0xFF32ADE6),
    Color(0xFF5856D6),
)

/** Stable per-tag dot colour. */
fun tagColor(tag: String): Color = TagColors[LibraryTags.colorIndex(tag) % TagColors.size]

/**
 * Draws a filled circle in the tag's palette colour; menu rows use the 10dp default and chips pass
 * 8dp.
 */
@Composable
private fun TagDot(
    tag: String,
    size: Dp = 10.dp,
) {
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(tagColor(tag)),
    )
}

/**
 * The library tag-filter dropdown: lists tags with their counts, checkmarks the selected ones, and
 * clears the selection. Opened by the labelled [IconTip] trigger.
 */
@Composable
fun TagFilterButton(
    library: DesktopLibrary,
    /** Render the menu open initially. The trigger stays rendered regardless. */
    initiallyOpen: Boolean = false,
) {
    // Seeded once from initiallyOpen; because remember has no key, a later change to initiallyOpen
    // does not reopen or close a menu that is already showing.
    var open by remember { mutableStateOf(initiallyOpen) }
    // The count picks the trigger's look: with 0 selected the outlined glyph shows alone, while
    // with 3 selected the filled glyph shows followed by " 3".
    val picked = library.selectedTags.size
    val label = Strings.get("library.tags.title")
    Box(contentAlignment = Alignment.TopStart) {
        IconTip(label = label) {
            // The icon has a null description, so the label set through semantics is what
            // assistive tools announce for the button.
            TextButton(
                onClick = { open = true },
                modifier = Modifier.semantics { contentDescription = label },
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                Icon(
                    imageVector = if (picked == 0) Icons.Outlined.Sell else Icons.Filled.Sell,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // The selection count sits beside the tag glyph.
                if (picked > 0) Text(" $picked", style = MaterialTheme.typography.labelLarge)
            }
        }
        // Only dismissal clears open, and TagMenu cannot reach it, so clicking a tag or the clear
        // row leaves the menu open for further toggles.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            TagMenu(library)
        }
    }
}

@Composable
private fun TagMenu(library: DesktopLibrary) {
    // Each entry destructures into a tag and its count, and rows follow the iteration order of
    // what tagCounts() returns.
    val tags = library.tagCounts()
    val picked = library.selectedTags
    val title = Strings.get("library.tags.title")
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
    // The clear row and its divider appear only while something is selected, even when there are
    // no tags to list.
    if (picked.isNotEmpty()) {
        DropdownMenuItem(
            text = { Text(Strings.get("library.tags.clear")) },
            onClick = library::clearTags,
            leadingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) },
        )
        HorizontalDivider()
    }
    // With no tags the menu shows only the hint, and the early return also skips the footer.
    if (tags.isEmpty()) {
        val emptyText = Strings.get("library.tags.empty")
        Text(
            text = emptyText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier =
                Modifier
                    .widthIn(max = 320.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
        )
        return
    }
    tags.forEach { (tag, count) ->
        val on = tag in picked
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TagDot(tag)
                    Spacer(Modifier.width(8.dp))
                    Text(tag, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            },
            onClick = { library.toggleTag(tag) },
            leadingIcon = {
                if (on) {
                    Icon(Icons.Outlined.Check, contentDescription = null)
                } else {
                    // A 24dp spacer matches the default Material icon size, so unchecked names
                    // line up with checked ones.
                    Spacer(Modifier.size(24.dp))
                }
            },
            trailingIcon = {
                Text(
                    count.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
    }
    // The footer is reached only when at least one tag row was drawn.
    val footer = Strings.get("library.tags.footer")
    Text(
        text = footer,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier =
            Modifier
                .widthIn(max = 280.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * Inline removable chips for the active tag selection.
 */
@Composable
fun SelectedTagChips(library: DesktopLibrary) {
    val picked = library.selectedTags
    // Returning early composes nothing, so an empty selection leaves no padded blank row.
    if (picked.isEmpty()) return
    FlowRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One pill per selected tag, in the selection's own iteration order.
        picked.forEach { tag ->
            val description = Strings.get("library.tags.remove", tag)
            // The whole pill is the remove control, and the name is capped in width.
            Row(
                modifier =
                    Modifier
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .clickable(role = Role.Button, onClickLabel = description) {
                            // Toggling a tag taken from the selection is the remove action, which
                            // matches the "remove" label built above.
                            library.toggleTag(tag)
                        }.semantics { contentDescription = description }
                        .padding(start = 8.dp, top = 3.dp, end = 4.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TagDot(tag, size = 8.dp)
                Spacer(Modifier.width(6.dp))
                Text(
                    tag,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.widthIn(max = 220.dp),
                )
                // The close glyph is decorative with a null description, because the whole row is
                // the clickable target.
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.padding(start = 2.dp).size(14.dp),
                )
            }
        }
    }
}
