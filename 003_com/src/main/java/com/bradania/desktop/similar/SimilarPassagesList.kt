package com.bradania.desktop.similar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.workspace.LocalPaneHost

/**
 * The sidebar's "Similar passages" tab: the query's outcome in [panel], with each found passage
 * opening in its paper through the pane host.
 */
@Composable
internal fun SimilarPassagesList(state: ReaderState, panel: SimilarPanel) {
    val host = LocalPaneHost.current
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            panel.query.text,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        panel.rebuilding?.let { (done, total) ->
            Text(Strings.get("similar.multilingual.building", done, total), style = MaterialTheme.typography.labelSmall)
        }
        if (panel.indexing) IndexingProgress(null)
        when (val status = panel.status) {
            SimilarPanel.Status.Loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.padding(16.dp))
            }
            SimilarPanel.Status.ModelUnavailable -> Text(Strings.get("similar.modelUnavailable"))
            SimilarPanel.Status.NothingIndexed -> Text(Strings.get("similar.nothingIndexed"))
            SimilarPanel.Status.Failed -> Text(Strings.get("similar.failed"), color = MaterialTheme.colorScheme.error)
            is SimilarPanel.Status.Ready -> LazyColumn(Modifier.weight(1f)) {
                val item = SimilarResultItem(status.results, host, panel)
                items(status.results.size, key = { status.results[it].id }) { index -> item(this, index) }
            }
        }
        TextButton(onClick = CloseSimilarAction(state)) { Text(Strings.get("common.close")) }
    }
}
