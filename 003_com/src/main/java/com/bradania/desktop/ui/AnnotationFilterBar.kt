/*
 * Provides Compose controls for narrowing stored annotations by highlight colour and by kind, plus
 * a standalone palette swatch. AnnotationFilterBar asks AnnotationFilterChoices whether to render
 * at all and which rows to show. It draws colour toggles and kind chips, and reports each click by
 * passing filter.toggling(...) to onChange. The bar keeps no selection state of its own, so the
 * caller must feed the updated filter back in before the chips change. The helper functions turn
 * filters and enum values into visible rows and localized labels.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.annotations.AnnotationFilter
import com.bradania.mendeley.annotations.HighlightFamily
import com.bradania.mendeley.annotations.StoredHighlight

/** Keeps the rows the filter matches; an empty filter yields every row. */
fun AnnotationFilter.apply(rows: List<StoredHighlight>): List<StoredHighlight> =
    if (isEmpty) rows else rows.filter { matches(it.kind, it.colorArgb) }

/**
 * The string key is built from the enum constant's name in lower case, so an entry named FOO looks
 * up "color.foo"; adding a family therefore needs a matching string entry.
 */
fun colorName(family: HighlightFamily): String = Strings.get("color.${family.name.lowercase()}")

/**
 * Only "underline" and "sticky_note" get their own labels, and sticky notes reuse the reader
 * tool's label; every other kind string, including unrecognised ones, is shown as a highlight.
 */
fun kindName(kind: String): String =
    Strings.get(
        when (kind) {
            "underline" -> "reading.annotation.underline"
            "sticky_note" -> "reader.tool.note"
            else -> "reading.annotation.highlight"
        },
    )

/**
 * Toggle chips for filtering annotations by colour and, optionally, by kind.
 * Renders nothing when [choices] offer no real choice for [filter].
 */
@Composable
fun AnnotationFilterBar(
    filter: AnnotationFilter,
    choices: AnnotationFilterChoices,
    onChange: (AnnotationFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before the Column is composed means no padded, empty row takes up space when the
    // choices give the user nothing to pick.
    if (!choices.offersChoice(filter)) return
    // Both checks take the current filter, so whether a row appears can depend on what is already
    // selected and not only on the available choices.
    val showsColors = choices.showsColors(filter)
    val showsKinds = choices.showsKinds(filter)
    // The label is read once here and attached to the whole column, so assistive technology
    // announces the group as the annotation filter.
    val filterLabel = Strings.get("annotations.filter")
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = filterLabel }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (showsColors) {
            FilterRow {
                choices.colors.forEach { color ->
                    ColorToggle(
                        family = color,
                        selected = color in filter.colors,
                        onToggle = { onChange(filter.toggling(color)) },
                    )
                }
                if (!showsKinds) ClearButton(filter, onChange)
            }
        }
        if (showsKinds) {
            FilterRow {
                // A chip counts as selected when its kind string is in filter.kinds, so kind
                // values must match those strings exactly.
                choices.kinds.forEach { kind ->
                    FilterChip(
                        selected = kind in filter.kinds,
                        onClick = { onChange(filter.toggling(kind)) },
                        label = { Text(kindName(kind), style = MaterialTheme.typography.labelMedium) },
                    )
                }
                ClearButton(filter, onChange)
            }
        }
    }
}

@Composable
private fun FilterRow(content: @Composable RowScope.() -> Unit) {
    // Each row scrolls sideways with its own remembered scroll state, so a long list of chips
    // stays on one line instead of wrapping or being cut off.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

@Composable
private fun ColorToggle(family: HighlightFamily, selected: Boolean, onToggle: () -> Unit) {
    val name = colorName(family)
    // The whole 30dp cell is the toggle target; tooltip and content description carry the colour name.
    IconTip(name) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onToggle() })
                .semantics { contentDescription = name }
                .pointerHoverIcon(PointerIcon.Hand),
            contentAlignment = Alignment.Center,
        ) {
            // The 22dp disc sits inside the 30dp touch cell. A thicker, fully opaque border marks
            // the selected state, and a faint 15% alpha outline keeps pale colours visible against
            // the surface.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(Color(family.argb), CircleShape)
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    // The check mark has no content description because the toggleable checkbox
                    // semantics already expose the selected state. Its tint is fixed dark, not
                    // taken from the theme, because it is drawn on top of the swatch colour.
                    Icon(
                        Icons.Outlined.Check, contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.Black.copy(alpha = 0.7f),
                    )
                }
            }
        }
    }
}

@Composable
private fun ClearButton(filter: AnnotationFilter, onChange: (AnnotationFilter) -> Unit) {
    // With nothing selected there is nothing to clear, so the button is not composed at all.
    if (filter.isEmpty) return
    val clearLabel = Strings.get("annotations.filter.clear")
    IconTip(clearLabel) {
        // Clearing sends a default-constructed AnnotationFilter through onChange; the caller
        // replaces its state with it.
        IconButton(onClick = { onChange(AnnotationFilter()) }, modifier = Modifier.size(30.dp)) {
            Icon(
                Icons.Outlined.Close, contentDescription = clearLabel,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A selectable colour swatch for the highlight family at [index]; renders nothing for an out-of-range index. */
@Composable
fun PaletteSwatch(index: Int, chosen: Boolean, onClick: () -> Unit) {
    // getOrNull turns an index such as -1, or one equal to the entry count, into an early return
    // instead of an exception.
    val family = HighlightFamily.entries.getOrNull(index) ?: return
    val swatchLabel = colorName(family)
    // Radio-role disc; tooltip and content description carry the colour name.
    IconTip(swatchLabel) {
        // The 20dp disc is both what is drawn and what is clicked. Whether it is chosen is decided
        // by the caller, so keeping only one swatch chosen at a time, as the radio role implies,
        // is up to the caller.
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(Color(family.argb), CircleShape)
                .then(
                    if (chosen) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    else Modifier,
                )
                .selectable(selected = chosen, role = Role.RadioButton, onClick = onClick)
                .semantics { contentDescription = swatchLabel }
                .pointerHoverIcon(PointerIcon.Hand),
        )
    }
}
