/*
 * Draws one row of the reader's annotation list and routes clicks on it back into ReaderState.
 * Each call takes the highlight at index from items and marks it selected when its id matches
 * state.selectedAnnotationId. The row shows a colour dot, then the quoted text or a kind label,
 * the comment, any linked note from notes, a page line, and conflict controls. A click selects the
 * annotation and then moves the view to it, using reveal in reading mode and scrollTo otherwise.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.ReaderTarget

/**
 * Renders one annotation row of a lazy list; notes maps an annotation id to its linked note, and a
 * missing key means there is no note.
 */
internal class AnnotationRowItem(
    private val items: List<StoredHighlight>,
    private val state: ReaderState,
    private val notes: Map<String, StoredHighlight>,
) {
    /**
     * Written as an invoke operator on LazyItemScope, so a lazy list's item block calls the
     * instance directly with the item's index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index is used directly on items, so an index past its end throws.
        val h = items[index]
        // Matching is by id, so the highlight follows the annotation even when the list is
        // reordered or the index shifts.
        val selected = h.id == state.selectedAnnotationId
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (selected) MaterialTheme.colorScheme.secondaryContainer
                    else Color.Transparent
                )
                // A row also brings its annotation into view, unless it already shows; in the
                // reading view it is revealed there, on the surface the reader is showing.
                .clickable {
                    // Selection is set first, so both branches below act on an annotation that is
                    // already selected.
                    state.selectAnnotation(h.id)
                    // The reading view reveals a ReaderTarget built from the page, the PDF source
                    // mode, the id and the anchor block. The other view scrolls to the largest top
                    // or bottom value among the highlight's rects. Example: rects with top/bottom
                    // 100/120 and 300/280 give 300. A highlight without rects passes null.
                    if (state.mode == ReaderState.Mode.READING) state.reveal(ReaderTarget(h.pageIndex, NoteSource.Mode.PDF, h.id, h.anchorBlockId, null, null))
                    else state.scrollTo(h.pageIndex, h.pageRects.maxOfOrNull { maxOf(it.top, it.bottom) }, keepIfVisible = true)
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A 10dp dot in the annotation's own colour; the 4dp top padding lines it up with the
            // first text line, since the row aligns to the top.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .size(10.dp)
                    .background(Color(h.colorArgb), CircleShape),
            )
            // weight(1f) gives the text column the width left after the fixed 10dp dot and the 8dp
            // spacing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An annotation with only a comment and no quoted text shows
                // no quote line; its comment is rendered below instead.
                if (h.text == null && h.comment != null) {
                    // Comment-only row: nothing to quote.
                } else {
                    // A row without displayText falls back to a kind label: sticky notes read as a
                    // note and every other kind as an area, so an area label can show for any kind
                    // that has no text.
                    Text(
                        text = h.displayText
                            ?: Strings.get(
                                if (h.kind == "sticky_note") "reader.kind.note" else "reader.kind.area",
                            ),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Comment-only annotations end up here with the comment as their only text.
                h.comment?.let { CommentLine(it) }
                // Note linked to this annotation, if any.
                notes[h.id]?.let { NoteLine(state, it) }
                // The metadata line holds the page label, then the kind and conflict badges,
                // spaced 6dp apart.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The page label is always shown, including on comment-only annotations.
                    Text(
                        text = state.pageLabels.short(h.pageIndex),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Sticky notes get an extra kind label next to the page.
                    if (h.kind == "sticky_note") {
                        Text(
                            text = Strings.get("reader.kind.note"),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // A conflict badge shows whenever conflictKind is set, but the resolution
                    // choices below appear only once the row is also selected.
                    if (h.conflictKind != null) {
                        // The badge uses a fixed red that does not follow the theme's colour
                        // scheme.
                        Text(
                            text = Strings.get("reader.conflict.badge"),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFFD32F2F),
                        )
                    }
                }
                // Selection is what reveals the choices, so a click on a conflicted row both
                // selects it and opens its resolution controls.
                if (selected && h.conflictKind != null) {
                    // The choices receive the annotation id and its conflict kind, and they write
                    // back through state.
                    ConflictChoices(state, h.id, h.conflictKind)
                }
            }
        }
    }
}
