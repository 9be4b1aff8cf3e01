/*
 * Renders one row of a lazy cross-paper list, chosen by index from the items list, as a full-width
 * clickable Compose row. The row shows a colored dot and a text column whose lines depend on
 * whether the row is a local note or a Zotero one. Clicks go to a CrossPaperRowClick built from
 * the row and the constructor's workspace, callback, file map and group id.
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

/**
 * Contenuto di una riga della lista Cross-paper: pallino = colore highlight, riga 1 =
 * snippet citato, riga 2 = dove (paper · p.N) in grigio. Click = apri nel lettore.
 */
internal class CrossPaperItemContent(
    private val items: List<CrossPaperNoteRow>,
    private val workspace: Workspace,
    private val onOpened: () -> Unit,
    private val byFile: Map<String, com.bradania.zotero.zotero.ZoteroClient.RemoteDocument>?,
    private val groupId: String?,
) {
    /**
     * Called with a list index that must lie within items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Il rowClick è memoizzato per riga; le dipendenze coprono tutto ciò che la lambda interna cattura.
        val row = items[index]
        // The object is passed straight as onClick, so CrossPaperRowClick acts as a no-argument
        // function.
        val rowClick = remember(row, workspace, onOpened, byFile, groupId) { CrossPaperRowClick(row, workspace, onOpened, byFile, groupId) }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = rowClick).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 4dp top padding moves the 10dp dot down, because the row's children are
            // top-aligned.
            Box(Modifier.padding(top = 4.dp).size(10.dp).background(Color(row.colorArgb), CircleShape))
            // Weight 1 gives the column all width left after the dot and the 8dp gap, which lets
            // long text reach its maxLines and ellipsize.
            Column(Modifier.weight(1f)) {
                when (row) {
                    is CrossPaperNoteRow.Local -> {
                        // The quote line appears when there is highlighted text, or when there is
                        // neither text nor comment. For example, text null with comment "x" shows
                        // only the 📝 line.
                        val h = row.note.highlight
                        // Il testo evidenziato è ciò che conta; se annoti solo un riquadro,
                        // mostriamo "Area". Il commento (tuo) sta a parte, in 📝.
                        if (h.text != null || h.comment == null) {
                            // A null displayText falls back to the localized area label.
                            Text(h.displayText ?: Strings.get("reader.kind.area"), style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 4)
                        }
                        h.comment?.let { c -> Text("📝 $c", style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 3) }
                        val whereText = where(row.note.paper, row.note.highlight.pageIndex)
                        Text(whereText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    is CrossPaperNoteRow.Zotero -> {
                        // An empty displayWords string falls back to the same area label used for
                        // local rows.
                        Text(row.row.displayWords.ifEmpty { Strings.get("reader.kind.area") }, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 4)
                        // Zotero rows build the location line from the localized template with
                        // title and page, not through where().
                        Text(Strings.get("crosspaper.where", row.title, row.row.page), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}
