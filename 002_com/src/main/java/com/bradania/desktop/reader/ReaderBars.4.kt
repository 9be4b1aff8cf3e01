package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ui.PaletteSwatch
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId

/**
 * The row of actions shown above the reader while text or an annotation is
 * selected: colour swatches, selection actions and annotation actions.
 */
@Composable
fun SelectionBar(state: ReaderState) {
    // Both are read once, so the visibility test and every section below decide on the same
    // selection and annotation.
    val selection = state.selection
    val annotation = state.selectedAnnotation
    // Shown only in PDF mode or with the reading split open, and only when
    // something is selected.
    if ((state.mode == ReaderState.Mode.PDF || state.readingSplitShown) &&
        (selection != null || annotation != null)) {
        // The whole bar scrolls horizontally.
        Row(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An annotation with a sync conflict offers the conflict choices
            // instead of the colour swatches.
            val conflict = annotation?.conflictKind
            // The separate null check on conflict lets it be passed on as non-null.
            if (annotation != null && conflict != null) {
                ConflictChoices(state, annotation.id, conflict)
            } else if (annotation?.kind == "sticky_note") {
                // A sticky note gets no colour swatches here.
            } else {
                // With an annotation selected, the swatch marked as selected is the one matching
                // that annotation's colour. Otherwise it is the one at the current palette index.
                ReaderState.PALETTE.forEachIndexed { i, (r, g, b) ->
                    val charged = if (annotation != null)
                        // Packs the palette entry as opaque ARGB so it can be compared with the
                        // annotation's stored colour. For example, r=0x12, g=0x34, b=0x56 gives
                        // 0xFF123456. The match is exact, so an annotation whose colour is not a
                        // palette entry, or whose alpha is not 0xFF, marks no swatch.
                        annotation.colorArgb == ((0xFF shl 24) or (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt())
                    else state.paletteIndex == i
                    PaletteSwatch(i, selected = charged) {
                        if (annotation != null) state.recolorAnnotation(annotation.id, i)
                        else {
                            // The index is stored before annotateSelection runs, so the chosen
                            // colour is already current when the highlight is made.
                            state.paletteIndex = i
                            // Picking a colour with no annotation selected
                            // highlights the selection in that colour.
                            state.annotateSelection("highlight")
                        }
                    }
                }
            }

            // ── Annotation panel (selection actions) ─────────────────────────
            if (selection != null) {
                TextButton(onClick = { state.annotateSelection("highlight") }) { Text("Highlight") }
                TextButton(onClick = { state.annotateSelection("underline") }) { Text("Underline") }
                TextButton(onClick = { copySelection(state, false) }) { Text("Copy text") }
                TextButton(
                    onClick = { copySelection(state, true) },
                    modifier = Modifier.hintAnchor(HintId.COPY_WITH_PAGE),
                ) { Text("Copy with source") }
                TextButton(onClick = { copySelectionWithCitation(state) }) { Text("Copy as citation") }
                TranslateButton(state)
            }

            // ── Edit panel (existing-annotation actions) ─────────────────────
            // Delete always comes last.
            if (annotation != null) {
                if (MarkupNotes.isMarkup(annotation)) {
                    // The button shows whether the markup already has a note.
                    val hasNote = state.markupNote(annotation.id) != null
                    TextButton(onClick = { state.openMarkupNote(annotation.id) }) {
                        // Color.Unspecified draws the icon in its own colours rather than tinting
                        // it with the button's content colour.
                        Icon(
                            if (hasNote) Icons.AutoMirrored.Filled.Notes else Icons.AutoMirrored.Outlined.NoteAdd,
                            contentDescription = null, modifier = Modifier.size(17.dp),
                            tint = Color.Unspecified,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(if (hasNote) "Show note" else "Add note")
                    }
                }
                // Free-text annotations can be edited and rotated.
                if (annotation.kind == "text") {
                    TextButton(onClick = { state.editFreeText(annotation.id) }) { Text("Edit free text") }
                    FreeTextRotateButtons(state, annotation)
                }
                // A sticky note opens its note; other annotations with text get
                // the copy and translate actions.
                if (annotation.kind == "sticky_note") {
                    TextButton(onClick = { state.showNote(annotation.id) }) { Text("Open note") }
                } else if (annotation.text != null) {
                    // These duplicate the selection actions above. When both a selection and an
                    // annotation are present, both sets are shown.
                    TextButton(onClick = { copySelection(state, true) }) { Text("Copy with source") }
                    TextButton(onClick = { copySelectionWithCitation(state) }) { Text("Copy as citation") }
                    TranslateButton(state)
                }
                TextButton(onClick = { state.deleteAnnotation(annotation.id) }) { Text("Delete") }
            }

            // ── Right side: power actions ─────────────────────────────────────
            TextButton(onClick = { state.findSimilarToSelection() }) { Text("Find similar") }

            // ── Tail: Send to… (switcher + menu), close ──────────────────────
            if (state.canSendToNote) {
                TextButton(onClick = { state.sendToNote() }) { Text("Scratch note") }
                SendTargetMenu(state)
            }
            // The close button is shown in every state of the bar, whatever else is hidden.
            TextButton(onClick = state::clearSelection) { Text("✕") }
        }
    }
}
