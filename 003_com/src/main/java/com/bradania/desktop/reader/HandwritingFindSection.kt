/*
 * Renders the handwriting part of the reader's find panel from the reader state's find query and
 * handwriting-find state, and supplies a draw helper for ink match frames. The composable returns
 * before emitting anything when the query is blank or the state is Hidden. Otherwise it draws a
 * header row, then branches on the state to show a locked note with a plans button, an unavailable
 * note, or a capped list of ink hits. drawInkSearchFrames stands apart: the caller passes frames
 * in page space and a page-to-view matrix, and it paints each frame as a fill and then an outline.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.HandwritingFindState
import com.bradania.desktop.handwriting.message
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics

/**
 * Caps how many hits reach the lazy list. With 75 hits, only the first 60 get rows, while the
 * Ready header still passes inkHits.size, so it counts all 75.
 */
private const val MAX_ROWS = 60

/**
 * The handwriting group in the reader find panel.
 *
 * Renders nothing for a blank query or a [HandwritingFindState.Hidden] state. Otherwise:
 *   - [HandwritingFindState.Locked]      → locked note + a button that opens the paywall;
 *   - [HandwritingFindState.Unavailable] → a note;
 *   - [HandwritingFindState.Ready]       → the list of ink hits (with a spinner while ink is read).
 */
@Composable
fun HandwritingFindSection(state: ReaderState) {
    val find = state.find
    if (find.query.isBlank()) return // Nothing to show without a query.

    val section = state.handwritingFind
    // Both early returns happen before any composable is emitted, so a Hidden state or a blank
    // query leaves no empty column behind.
    if (section == HandwritingFindState.Hidden) return

    // Report the unavailable notice once per notice.
    if (section is HandwritingFindState.Unavailable) {
        val notice = section.notice
        // The effect is keyed on the notice value, so recompositions with an equal notice do not
        // call noteUnavailable again. Only a notice that differs by equality starts a new call.
        LaunchedEffect(notice) { DesktopHandwriting.noteUnavailable(section.notice) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 10.dp, end = 10.dp, bottom = 6.dp)
            .testTag("handwriting-find"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Draw,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // Ready shows the hit count; every other state shows the generic section label.
            val title = when (section) {
                is HandwritingFindState.Ready -> Strings["handwriting.find.section", find.inkHits.size]
                else -> Strings["handwriting.crosspaper.section"]
            }
            Text(
                title,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Spinner while ink is still being read.
            if (section is HandwritingFindState.Ready && find.readingInk) {
                CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                Text(
                    Strings["handwriting.find.reading"],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        when (section) {
            // The early return above has already handled Hidden, so this arm does nothing. It
            // keeps the when covering every state.
            HandwritingFindState.Hidden -> Unit

            // Locked: a note plus a button that opens the paywall for handwriting search.
            HandwritingFindState.Locked -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the note all the width the button leaves, so the button
                    // stays at the row's end and a long note wraps instead of pushing it out.
                    Note(Strings["handwriting.locked"], Modifier.weight(1f))
                    TextButton(
                        onClick = {
                            Paywall.requirePaidSurface(Analytics.PaywallGate.HANDWRITING_SEARCH)
                        },
                    ) { Text(Strings["common.seePlans"], style = MaterialTheme.typography.labelMedium) }
                }
            }

            // Unavailable: a note.
            is HandwritingFindState.Unavailable -> Note(message(section.notice))

            // Ready: an empty note once reading is done with no hits, then the hit list.
            is HandwritingFindState.Ready -> {
                // With zero hits while ink is still being read, the header spinner stands in for
                // this note. The note appears only once reading has finished and nothing was
                // found.
                if (find.inkHits.isEmpty() && !find.readingInk) {
                    Note(Strings["handwriting.find.none"])
                }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 168.dp),
                ) {
                    // Lazy list keys must be unique within the list, so each shown hit needs a
                    // distinct variant and pageKey pair. The key also lets rows keep their
                    // identity when hits are added while ink is read.
                    items(find.inkHits.take(MAX_ROWS), key = { "${it.variant}:${it.pageKey}" }) { hit ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp, horizontal = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                Strings["handwriting.page", hit.displayPage + 1],
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // The match counter appears only on the focused hit, and only if it
                            // has at least one frame. Its position argument is always 1 and its
                            // total is the frame count, so three frames pass 1 and 3 to the
                            // string.
                            if (hit == find.focusedInk && state.inkFrames(hit).isNotEmpty()) {
                                Text(
                                    Strings["handwriting.find.match", 1, state.inkFrames(hit).size],
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // In the Ready state an optional notice goes below the list rather than replacing
                // it, so hits and the notice can show together.
                val note = section.notice
                if (note != null) Note(message(note))
            }
        }
    }
}

/**
 * Shared styling for the section's status lines. The optional modifier lets the locked row pass a
 * weight.
 */
@Composable
private fun Note(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Draws the ink match frames: each frame is mapped from page space to view space with
 * [pageToView], then drawn as a translucent filled rounded rect with a solid outline.
 */
fun DrawScope.drawInkSearchFrames(frames: List<RectF>, pageToView: androidx.compose.ui.graphics.Matrix) {
    for (frame in frames) {
        // Maps the page-space frame through pageToView. Only the top-left corner and size of the
        // result are used for drawing.
        val m = pageToView.mapped(frame)
        // The 4dp radius is converted to pixels with the draw scope's density. The fill and the
        // outline use the same radius, so the outline follows the fill's corners.
        val r = 4.dp.toPx()
        drawRoundRect(
            color = InkFrameFill,
            topLeft = m.topLeft,
            size = m.size,
            cornerRadius = CornerRadius(r, r),
        )
        // The outline is drawn after the fill so it sits on top of it. A Compose stroke is
        // centered on the shape's edge, so half of its 2dp width falls outside the mapped rect.
        drawRoundRect(
            color = InkFrameStroke,
            topLeft = m.topLeft,
            size = m.size,
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

// Translucent fill and opaque outline of the same blue.
private val InkFrameFill = Color(0x2E2F7DE1)
/**
 * Both colors are ARGB and differ only in the alpha byte: 0x2E (46 of 255, about 18%) for the fill
 * and 0xFF for the outline.
 */
private val InkFrameStroke = Color(0xFF2F7DE1)
