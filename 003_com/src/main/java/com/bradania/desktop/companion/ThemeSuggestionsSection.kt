/*
 * Shows passages from the indexed library that resemble the note's own notes, as one section of a
 * note view. ThemeSuggestionsSection keeps one ThemeSuggestionsModel per note file, derives the
 * notes from the outline, and refreshes the model whenever the note texts, the multilingual
 * model's installation or the unlock state change. ThemeSuggestionsView asks the model which state
 * to show and draws the matching block. User actions go back out through callbacks, and the
 * section runs the slow ones (adding a passage, indexing now) in its own coroutine scope.
 * SuggestionRow draws one passage card, FetchModel draws the model download control, and Header is
 * shared by every visible state.
 */
package com.bradania.desktop.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Polyline
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.similar.Fetching
import com.bradania.desktop.similar.IndexingProgress
import com.bradania.desktop.similar.MultilingualEmbedding
import com.bradania.desktop.similar.PassageIndexer
import com.bradania.desktop.similar.SimilarPassages
import com.bradania.desktop.similar.ThemePassages
import com.bradania.desktop.ui.fetchFailure
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.ThemeSuggestionsModel
import com.bradania.mendeley.translation.TranslationModelDownload
import java.text.NumberFormat
import kotlinx.coroutines.launch

/**
 * The note's theme passages: passages of the indexed library that resemble the notes written here.
 * Each suggestion can be opened, added to the note when it is editable, or dismissed.
 */
@Composable
fun ThemeSuggestionsSection(
    note: NoteDocument,
    outline: NoteOutline,
    editable: Boolean,
    onOpenSource: (NoteSource, String) -> Unit,
) {
    /* One model per note file. */
    val suggestions = remember(note.file) {
        // Keyed on the note file, so opening another file throws this model away, with whatever it
        // holds, and builds a fresh one. Recompositions of the same file keep it.
        ThemeSuggestionsModel(ThemePassages.seams(note.file))
    }

    // Rebuilt only when a different outline value arrives. Equal outlines reuse the list, so the
    // key below stays the same.
    val notes = remember(outline) { ThemePassages.notes(outline) }
    // Not remembered: it is read again on each recomposition, so a change shows up in the key and
    // in the view's state on the next pass.
    val unlocked = ThemePassages.unlocked()

    /* The recompute key: each note's text, plus whether the multilingual model is installed and
       whether the note is unlocked, so changing any of them recomputes. */
    val key = notes.joinToString("\u001f") { it.text } +
        (if (MultilingualEmbedding.installed()) "|m" else "|-") +
        (if (unlocked) "|u" else "|-")

    LaunchedEffect(note.file, key) { suggestions.refresh(notes, unlocked = unlocked) }

    // Adds and index passes launched here are tied to this composition and are cancelled when the
    // section leaves the screen.
    val scope = rememberCoroutineScope()

    // The add callback counts as success only when ThemePassages.add returns Appended.DONE, and
    // any other result is reported to the model as a failure. The download and indexer arguments
    // are lambdas, so they are evaluated only by the states that need them. Index now runs a
    // single pass with the NOW budget inside the model's indexNow, which receives the current
    // notes.
    ThemeSuggestionsView(
        model = suggestions,
        noteCount = notes.size,
        editable = editable,
        unlocked = unlocked,
        onFind = { ThemePassages.requireUnlock() },
        onOpen = { found ->
            onOpenSource(ThemePassages.source(found), found.suggestion.text)
        },
        onAdd = { found ->
            scope.launch { suggestions.add(found) { ThemePassages.add(it, note.file) == NoteDocument.Appended.DONE } }
        },
        download = { MultilingualEmbedding.download },
        indexer = { SimilarPassages.indexer() },
        onIndexNow = { indexer -> scope.launch { suggestions.indexNow(notes) { indexer.runPass(PassageIndexer.Budget.NOW) } } },
    )
}

/**
 * Renders whichever state the model is shown in: nothing, the locked offer, the suggestion list,
 * the multilingual model download offer, or the index rebuild in progress. Adding a suggestion is
 * offered only when the note is editable.
 */
@Composable
fun ThemeSuggestionsView(
    model: ThemeSuggestionsModel<OpenPaper>,
    noteCount: Int,
    editable: Boolean,
    unlocked: Boolean,
    onFind: () -> Unit,
    onOpen: (ThemeSuggestionsModel.Found<OpenPaper>) -> Unit,
    onAdd: (ThemeSuggestionsModel.Found<OpenPaper>) -> Unit,
    download: () -> TranslationModelDownload,
    indexer: () -> PassageIndexer,
    onIndexNow: (PassageIndexer) -> Unit,
) {
    // The state is recomputed from the model, the note count and the unlock flag on every
    // recomposition. Only Rebuilding carries data, namely the done and total counts.
    when (val shown = model.shown(noteCount, unlocked)) {
        // These two states render nothing at all, not even the header.
        ThemeSuggestionsModel.Shown.Empty, ThemeSuggestionsModel.Shown.LowMemory -> {}
        // Locked offers one button, which goes through ThemePassages.requireUnlock via onFind.
        ThemeSuggestionsModel.Shown.Locked -> Column(
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp).testTag("theme-suggestions-locked"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header()
            Text(
                text = Strings.get("theme.suggest.locked"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = onFind, modifier = Modifier.testTag("theme-suggestions-find")) {
                Text(Strings.get("theme.suggest.find"))
            }
        }
        ThemeSuggestionsModel.Shown.Passages -> Column(
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp).testTag("theme-suggestions"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Header()
            // Added status is looked up by the suggestion's id, so a row stays marked as added for
            // as long as the model's added set holds that id. Dismissing also goes by id.
            for (found in model.suggestions) {
                SuggestionRow(
                    found = found,
                    editable = editable,
                    added = model.added.contains(found.suggestion.id),
                    onOpen = { onOpen(found) },
                    onAdd = { onAdd(found) },
                    onDismiss = { model.dismiss(found.suggestion.id) },
                )
            }
            // Shown once below the whole list rather than on the row that failed, because the
            // model keeps a single flag.
            if (model.addFailed) {
                Text(
                    text = Strings.get("theme.change.failed"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                text = Strings.get("theme.suggest.footer"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Offered when the model decides the multilingual model is needed. The block shows the
        // download control under the explanation.
        ThemeSuggestionsModel.Shown.Offer -> Column(
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp).testTag("theme-suggestions-offer"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header()
            Text(
                text = Strings.get("theme.suggest.offer"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The download object is fetched again on each recomposition of this branch. Its state
            // decides between the progress bar and the button.
            FetchModel(download())
        }
        is ThemeSuggestionsModel.Shown.Rebuilding -> Column(
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp).testTag("theme-suggestions-rebuilding"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header()
            // Groups digits for the UI locale, so done = 12345 is shown with that locale's
            // separator rather than as raw digits.
            val numbers = NumberFormat.getIntegerInstance(Strings.locale)
            Text(
                text = Strings.get(
                    "similar.multilingual.building",
                    numbers.format(shown.done),
                    numbers.format(shown.total),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            /* One indexer for the lifetime of this section. */
            val index = remember { indexer() }
            // While the model reports indexing, the progress of the same remembered indexer is
            // shown. Otherwise the button hands that indexer to onIndexNow, so the progress shown
            // belongs to the instance that runs.
            if (model.indexing) {
                IndexingProgress(index.progress)
            } else {
                OutlinedButton(
                    onClick = { onIndexNow(index) },
                    modifier = Modifier.testTag("theme-suggestions-index-now"),
                ) { Text(Strings.get("theme.suggest.index")) }
            }
        }
    }
}

/**
 * The heading semantics let accessibility services treat the row as a section title. The icon has
 * no content description because the text beside it says the same thing.
 */
@Composable
private fun Header() {
    Row(modifier = Modifier.semantics { heading() }, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Outlined.Polyline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = Strings.get("theme.suggest.header"),
            modifier = Modifier.padding(start = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * One card per suggestion: title and page, the passage, the note it matched, and the actions.
 * Every callback is already bound to this suggestion by the caller.
 */
@Composable
private fun SuggestionRow(
    found: ThemeSuggestionsModel.Found<OpenPaper>,
    editable: Boolean,
    added: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    val suggestion = found.suggestion
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 4.dp)
            .testTag("theme-suggestion"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(end = 8.dp)) {
            // A paper with a blank title falls back to its file name without the extension, so the
            // title line is never empty.
            val title = found.paper.title.ifBlank { found.paper.file.nameWithoutExtension }
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )

            /* The page the passage comes from, counted from one. */
            Text(
                text = Strings.get("similar.page", suggestion.page + 1),
                modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Long passages are cut to five lines with an ellipsis. Open shows the passage in full in
        // its source.
        Text(
            text = suggestion.text,
            modifier = Modifier.padding(end = 8.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 5,
            style = MaterialTheme.typography.bodySmall,
        )

        /* The note this suggestion was matched against. */
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(end = 8.dp)) {
            Icon(
                imageVector = Icons.Outlined.SubdirectoryArrowRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp).padding(top = 2.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The matched note text is passed as the string's argument and is clipped to two
            // lines.
            Text(
                text = Strings.get("theme.suggest.near", suggestion.note),
                modifier = Modifier.padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onOpen, contentPadding = SmallButton) {
                Text(
                    text = Strings.get("similar.open"),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // Read-only notes get no add button at all. Once a suggestion is added, the button
            // stays visible but disabled, and its label switches to the added wording.
            if (editable) {
                TextButton(
                    onClick = onAdd,
                    modifier = Modifier.testTag("theme-suggestion-add"),
                    enabled = !added,
                    contentPadding = SmallButton,
                ) { Text(Strings.get(if (added) "theme.suggest.added" else "theme.suggest.add")) }
            }
            // Takes up the remaining width so the dismiss button sits at the far end of the row.
            Spacer(Modifier.weight(1f))
            // The same text serves as the tooltip and as the icon's content description, so both
            // always match.
            val dismiss = Strings.get("theme.suggest.dismiss")
            IconTip(label = dismiss) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = dismiss,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Download progress for the multilingual model, or, when no download is running, the last failure
 * if any and a button that starts the download.
 */
@Composable
private fun FetchModel(download: TranslationModelDownload) {
    // Downloading and Verifying both show the same progress bar with done and total. Every other
    // state falls through to the button, so a failed download is retried with the same start call.
    when (val state = download.state) {
        is TranslationModelDownload.State.Downloading -> Fetching(state.done, state.total)
        is TranslationModelDownload.State.Verifying -> Fetching(state.done, state.total)
        else -> {
            if (state is TranslationModelDownload.State.Failed) {
                // The failure message sits above the retry button and is worded by fetchFailure
                // from the failed state.
                Text(fetchFailure(state), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(
                onClick = { download.start() },
                modifier = Modifier.testTag("theme-suggestions-fetch"),
            ) { Text(Strings.get("theme.suggest.fetch")) }
        }
    }
}

/** Compact content padding for the suggestion row's text buttons. */
private val SmallButton = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
