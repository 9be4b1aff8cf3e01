/*
 * Finds handwriting matches for a cross-paper search and lays them out as rows of a lazy list.
 * rememberCrossPaperInkHits keeps the hits in Compose state. It starts a handwriting catch-up when
 * the search opens and reruns the search on the IO dispatcher. handwritingSection takes those hits
 * and the same query. It adds a header, a status row with progress, notice or "none" text, and one
 * clickable row per hit. Both functions check the same OS and setting flags, so a hidden section
 * also stops searching.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.HandwritingNotice
import com.bradania.desktop.handwriting.message
import com.bradania.desktop.i18n.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun rememberCrossPaperInkHits(index: CrossPaperIndex, query: String): List<CrossPaperInkHit> {
    // Held across recompositions and empty until the first search returns, so the section starts
    // with no rows.
    var hits by remember { mutableStateOf<List<CrossPaperInkHit>>(emptyList()) }
    // Read on every recomposition; a change in either flag restarts both effects below.
    val shown = DesktopHandwriting.onThisOs && DesktopHandwriting.enabled
    // Start the catch-up when the search opens, so its progress line has something to show even
    // before the first keystroke.
    LaunchedEffect(index, shown) {
        if (shown) {
            DesktopHandwriting.refreshStatus()
            DesktopHandwriting.catchUp()
        }
    }

    // Include the indexing generation so the results fill in while a pass runs instead of
    // staying frozen until it ends.
    val generation = DesktopHandwriting.indexing.generation
    // Any key change cancels the running block, so the delay below debounces typing: typing "abc"
    // quickly lets only the run for "abc" get past the delay and search. A blank query or hidden
    // section clears the hits at once, without waiting.
    LaunchedEffect(index, query, generation, shown) {
        if (shown && query.isNotBlank()) {
            delay(250L)
            // The search runs off the UI thread; the result is assigned back in the effect's own
            // coroutine.
            hits = withContext(Dispatchers.IO) { searchCrossPaperInkHits(index, query) }
        } else {
            hits = emptyList()
        }
    }
    return hits
}

/**
 * The handwriting rows of a cross-paper search.
 *
 * The section appears only while searching on a supported OS with the setting on.
 */
fun LazyListScope.handwritingSection(
    query: String,
    hits: List<CrossPaperInkHit>,
    onOpen: (CrossPaperInkHit) -> Unit,
) {
    // Returns without adding any items, so the list shows no handwriting header at all.
    if (query.isBlank() || !DesktopHandwriting.onThisOs || !DesktopHandwriting.enabled) return
    item(key = "ink-header") {
        SectionTitle(Strings.get("handwriting.section.ink"))
    }
    item(key = "ink-state") {
        val progress = DesktopHandwriting.indexing.progress
        // The reason the recognizer is not running, if any.
        val notice = HandwritingNotice.of(DesktopHandwriting.status, DesktopHandwriting.choice())
        // Keyed on the notice, so a status refresh is requested once for each distinct non-null
        // notice rather than on every recomposition.
        LaunchedEffect(notice) {
            if (notice != null) DesktopHandwriting.refreshStatus()
        }
        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Progress is a done/total pair; when it is null, both the count line and the bar are
            // left out.
            progress?.let { (done, total) ->
                Text(
                    text = Strings.get("handwriting.crosspaper.progress", done, total),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A zero total gives 0f instead of dividing by zero; 3 of 12 done gives 0.25.
                LinearProgressIndicator(
                    progress = { if (total == 0) 0f else done.toFloat() / total },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            notice?.let {
                Text(
                    text = message(it),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A missing platform or a failure is reported above; claiming "nothing found" there
            // would be beside the point.
            if (hits.isEmpty() &&
                notice !is HandwritingNotice.NoPlatform &&
                notice !is HandwritingNotice.Failed
            ) {
                Text(
                    text = Strings.get("handwriting.crosspaper.none"),
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The key must be unique within the list, so two hits need to differ in path, variant or page
    // key. A stable key lets a row keep its identity while results fill in during an indexing
    // pass.
    items(
        count = hits.size,
        key = { i -> val h = hits[i]; "ink-" + h.hit.path + "-" + h.hit.variant + "-" + h.hit.pageKey },
    ) { i -> InkHitRow(hits[i], onOpen) }
}

@Composable
private fun InkHitRow(row: CrossPaperInkHit, onOpen: (CrossPaperInkHit) -> Unit) {
    // Paper and page on top, the snippet below; a click opens the hit.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable { onOpen(row) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            text = where(row.paper, row.hit.displayPage),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The snippet is capped at two lines with an ellipsis, so long matches keep the row height
        // bounded.
        Text(
            text = row.hit.snippet,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
