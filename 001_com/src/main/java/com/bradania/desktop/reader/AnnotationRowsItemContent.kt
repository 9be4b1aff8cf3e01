/*
 * Draws one row of a lazy list of stored highlights: a colour dot, the highlight's text or a
 * fallback label, its comment, any linked note, a footer with page label and badges, and conflict
 * choices. Selection is kept in the shared ReaderState. Clicking a row calls selectAnnotation, and
 * each row compares its id with selectedAnnotationId to tint itself and decide whether to show
 * ConflictChoices. The notes map is keyed by highlight id.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.reading.ReadingTextDirection

internal class AnnotationRowsItemContent(
    private val items: List<StoredHighlight>,
    private val state: ReaderState,
    private val notes: Map<String, StoredHighlight>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since the list lookup throws otherwise.
        val h = items[index]
        val isSelected = h.id == state.selectedAnnotationId
        // Background and clickable come before padding in the chain, so the tint and the click
        // area also cover the padded margin.
        val rowModifier = Modifier.fillMaxWidth().background(
            if (isSelected) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                Color.Transparent
            }
        ).clickable { state.selectAnnotation(h.id) }.padding(horizontal = 12.dp, vertical = 8.dp)
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The dot's colour comes from the stored ARGB int. Its 4dp top padding lines it up
            // with the first text line, because the row aligns to Top.
            Box(
                modifier = Modifier.padding(top = 4.dp).size(10.dp)
                    .background(Color(h.colorArgb), CircleShape)
            )
            // weight(1f) gives this column all the width left over after the dot and spacing.
            Column(modifier = Modifier.weight(1f)) {
                // The text block is skipped only when there is a comment but no text, so a
                // comment-only entry shows just its comment; with text and comment both null, the
                // kind label still appears.
                if (h.text != null || h.comment == null) {
                    val display = h.displayText
                    // When displayText is null, a localized kind label is used instead: note for
                    // kind sticky_note, area for any other kind.
                    val label = display ?: Strings.get(if (h.kind == "sticky_note") "reader.kind.note" else "reader.kind.area")
                    // Direction-aware styling applies only to real highlight text; the fallback
                    // label keeps plain bodySmall.
                    val style = display?.let {
                        ReadingTextDirection.style(MaterialTheme.typography.bodySmall, it)
                    } ?: MaterialTheme.typography.bodySmall
                    Text(
                        text = label,
                        style = style,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                h.comment?.let { CommentLine(it) }
                // Shows nothing when no note is stored under this highlight's id.
                notes[h.id]?.let { NoteLine(state, it) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        text = state.pageLabels.short(h.pageIndex),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (h.kind == "sticky_note") {
                        Text(
                            text = Strings.get("reader.kind.note"),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (h.conflictKind != null) {
                        Text(
                            Strings.get("reader.conflict.badge"),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFFD32F2F),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // Only the row whose id matches selectedAnnotationId expands its choices; other
                // conflicted rows show just the badge.
                if (isSelected && h.conflictKind != null) {
                    ConflictChoices(state, h.id, h.conflictKind)
                }
            }
        }
    }
}
