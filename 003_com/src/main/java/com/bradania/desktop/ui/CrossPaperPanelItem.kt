/*
 * Renders one row of the cross-paper notes list inside a lazy list. The invoke operator looks up
 * the row by index in the list given at construction and remembers a click action built from the
 * workspace, id map and group id. It then lays out a colored dot beside a text column. Local rows
 * and Mendeley rows share the dot and the click handling and differ only in what the column shows.
 */
package com.bradania.desktop.ui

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * Per-item content of the cross-paper panel's notes list: a color dot, the note's text
 * and comment (or the Mendeley row's text), and where in which paper it sits.
 */
internal class CrossPaperPanelItem(
    private val items: List<CrossPaperNoteRow>,
    private val workspace: Workspace,
    private val onOpened: () -> Unit,
    private val byId: Map<String, MendeleyClient.RemoteDocument>,
    private val groupId: String?,
) {
    /**
     * As an extension on LazyItemScope this can be called from a lazy list's item block. The index
     * must lie within items, or the lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Keyed on all five inputs, so the same OpenRowAction instance is reused across
        // recompositions until one of them changes, and clickable receives a stable onClick.
        val rowClick = remember(item, workspace, onOpened, byId, groupId) {
            OpenRowAction(item, workspace, onOpened, byId, groupId)
        }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = rowClick).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The row aligns children to Top, so the 4dp top padding lowers the 10dp dot below the
            // row's upper edge.
            Box(
                modifier = Modifier.padding(top = 4.dp).size(10.dp)
                    .background(Color(item.colorArgb), CircleShape),
            )
            // Weight 1f gives the column all width left after the dot and the 8dp spacing, so long
            // text is ellipsized instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                when (item) {
                    is CrossPaperNoteRow.Local -> {
                        val n = item.note
                        val h = n.highlight
                        // A comment-only note shows just its comment line.
                        if (h.text != null || h.comment == null) {
                            // When displayText is null, for example a note with neither text nor
                            // comment, the localized area label is shown instead.
                            Text(h.displayText ?: Strings.get("reader.kind.area"), style = MaterialTheme.typography.bodySmall, maxLines = 4, overflow = TextOverflow.Ellipsis)
                        }
                        // A note with both text and comment shows both lines, the comment capped
                        // at three.
                        h.comment?.let {
                            Text("📝 $it", style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        }
                        Text(
                            where(n.paper, h.pageIndex),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    is CrossPaperNoteRow.Mendeley -> {
                        Text(item.row.text, style = MaterialTheme.typography.bodySmall, maxLines = 4, overflow = TextOverflow.Ellipsis)
                        // The localized label takes the title and the row's page as format
                        // arguments, in that order.
                        Text(
                            Strings.get("crosspaper.where", item.title, item.row.page),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
