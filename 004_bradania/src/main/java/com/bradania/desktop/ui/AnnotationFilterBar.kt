/*
 * Builds the filter controls above an annotation list and applies the chosen filter to its rows.
 * AnnotationFilterBar asks AnnotationFilterChoices whether anything can be narrowed and which rows
 * to show. It then draws a row of color toggles and a row of kind chips. Each control reports a
 * new filter through onChange and keeps no state of its own, so the caller must pass the updated
 * filter back in. colorName and kindName turn colors and kinds into localized labels, which
 * PaletteSwatch also uses.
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
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.zotero.annotations.StoredHighlight

/**
 * Narrow an annotation list to the colors and kinds of interest.
 */
fun AnnotationFilter.apply(rows: List<StoredHighlight>): List<StoredHighlight> =
    if (isEmpty) rows else rows.filter { matches(it.kind, it.colorArgb) }

/**
 * The two toggle rows above an annotation list: the colors currently offered,
 * then the kinds.
 *
 * Nothing is shown when the choices leave nothing to narrow.
 */
@Composable
fun AnnotationFilterBar(
    filter: AnnotationFilter,
    choices: AnnotationFilterChoices,
    onChange: (AnnotationFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns before composing anything, so the bar takes up no space when there is nothing to
    // choose.
    if (!choices.offersChoice(filter)) return
    // Which rows appear is decided by the choices for the current filter, not by the filter alone.
    val showsColors = choices.showsColors(filter)
    val showsKinds = choices.showsKinds(filter)

    // The localized label becomes the content description of the whole column.
    val label = Strings.get("annotations.filter")
    Column(
        modifier.fillMaxWidth().semantics { contentDescription = label }.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (showsColors) {
            FilterRow {
                for (color in choices.colors) {
                    // The selected look is read from the filter passed in, and a click only
                    // proposes a toggled copy, so the selection stays the same until the caller
                    // feeds the new filter back.
                    ColorToggle(color, filter.colors.contains(color)) { onChange(filter.toggling(color)) }
                }
                // The clear button goes here only when the kind row is hidden, so at most one
                // clear button appears, at the end of whichever row is last.
                if (!showsKinds) ClearButton(filter, onChange)
            }
        }
        if (showsKinds) {
            FilterRow {
                for (kind in choices.kinds) {
                    FilterChip(
                        selected = filter.kinds.contains(kind),
                        onClick = { onChange(filter.toggling(kind)) },
                        label = {
                            Text(kindName(kind), style = MaterialTheme.typography.labelMedium)
                        },
                    )
                }
                ClearButton(filter, onChange)
            }
        }
    }
}

/**
 * Each row scrolls horizontally, so a long set of colors or kinds scrolls instead of wrapping.
 */
@Composable
private fun FilterRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The string key comes from the enum name in lower case, so an entry named RED would look up
 * "color.red".
 */
fun colorName(family: HighlightFamily): String =
    Strings.get("color.${family.name.lowercase()}")

/**
 * Any kind not listed, including plain highlights, falls back to the highlight label.
 */
fun kindName(kind: String): String = Strings.get(
    when (kind) {
        "sticky_note" -> "reader.tool.note"
        "underline" -> "reading.annotation.underline"
        "text" -> "annotations.kind.text"
        "image" -> "annotations.kind.image"
        else -> "reading.annotation.highlight"
    },
)

@Composable
private fun ColorToggle(color: HighlightFamily, selected: Boolean, onToggle: () -> Unit) {
    val name = colorName(color)
    IconTip(name) {
        // The outer 30dp box is the clickable target and carries the checkbox role, while only the
        // inner 22dp disk is drawn.
        Box(
            Modifier
                .size(30.dp)
                .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onToggle() })
                .semantics { contentDescription = name }.pointerHoverIcon(PointerIcon.Hand),
            contentAlignment = Alignment.Center,
        ) {
            // The border is thicker and fully opaque when selected, and a faint 15 percent alpha
            // outline otherwise.
            Box(
                Modifier
                    .size(22.dp)
                    .background(Color(color.argb), CircleShape)
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.onSurface else
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    // The check mark uses a fixed dark tint rather than a theme color because it
                    // sits on the highlight color.
                    Icon(Icons.Outlined.Check, null, Modifier.size(14.dp), Color.Black.copy(alpha = 0.7f))
                }
            }
        }
    }
}

@Composable
private fun ClearButton(filter: AnnotationFilter, onChange: (AnnotationFilter) -> Unit) {
    // No clear button is shown while the filter has nothing selected.
    if (filter.isEmpty) return
    val label = Strings.get("annotations.filter.clear")
    IconTip(label) {
        // Clearing passes a newly constructed default AnnotationFilter to onChange.
        IconButton(onClick = { onChange(AnnotationFilter()) }, Modifier.size(30.dp)) {
            Icon(Icons.Outlined.Close, label, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * One entry of the highlight color palette; nothing is drawn for an index
 * outside it.
 */
@Composable
fun PaletteSwatch(index: Int, chosen: Boolean, onClick: () -> Unit) {
    // The index counts in declaration order of HighlightFamily.entries, and a negative or too
    // large index draws nothing.
    val color = HighlightFamily.entries.getOrNull(index) ?: return
    val name = colorName(color)
    IconTip(name) {
        Box(
            Modifier
                .size(20.dp)
                .background(Color(color.argb), CircleShape)
                .then(
                    if (chosen) {
                        // Only a chosen swatch gets a border, drawn in the theme's onSurface
                        // color.
                        Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    } else {
                        // The empty Modifier leaves an unchosen swatch with no border, and
                        // selectable uses the radio button role because the palette holds a single
                        // choice.
                        Modifier
                    },
                ).selectable(selected = chosen, role = Role.RadioButton, onClick = onClick)
                .semantics { contentDescription = name }.pointerHoverIcon(PointerIcon.Hand),
        )
    }
}
