package com.bradania.desktop.reader

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.AnnotationFilterBar
import com.bradania.desktop.ui.AnnotationFilterChoices
import com.bradania.desktop.ui.apply
import com.bradania.mendeley.annotations.AnnotationFilter
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.reader.MarkupNotes
import kotlin.comparisons.compareBy

// Shows the annotation list of the reader sidebar: the highlights, their notes,
// the sort order, the filter bar and the lazy list of rows.

@Composable
private fun AnnotationRows(state: ReaderState) {
    val highlights = state.annotations.highlights
    val notes = remember(highlights) { MarkupNotes.notesByMarkup(highlights) }
    // Ids of notes attached to a markup, used to drop them as standalone rows.
    val attached = remember(notes) { notes.values.map { it.id }.toSet() }
    // distinctBy keeps the first row per id in list order; sortKeySecond only breaks ties of
    // sortKeyFirst.
    val all = highlights
        .distinctBy { it.id }
        .filterNot { it.id in attached } // shown under their markup, not alone
        .sortedWith(compareBy<StoredHighlight>(::sortKeyFirst, ::sortKeySecond))
    // Checked before filtering, so a filter matching nothing still shows the bar with an empty
    // list.
    if (all.isEmpty()) {
        Empty(Strings["reader.annotations.empty"])
        return
    }
    val filter = state.annotationFilter
    // Chips are built from all rows, not only the filtered ones.
    val choices = remember(all) { AnnotationFilterChoices.of(all) }
    val rows = remember(all, filter) { filter.apply(all) }
    AnnotationFilterBar(filter, choices) { updateFilter(state, it) }
    LazyColumn(Modifier.fillMaxSize()) { annotationItems(rows, state, notes) }
}
