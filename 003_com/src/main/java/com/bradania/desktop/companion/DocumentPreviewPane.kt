/*
 * Shows a decoded document inside a companion pane. A status row always comes first. After it the
 * pane shows a password prompt, a problem notice, or the document body. The body is a lazy,
 * selectable column that sends each block to a paragraph renderer, a bordered table, or a divider.
 * Table cells reuse the paragraph renderer with tighter spacing, and each paragraph's runs are
 * merged into one annotated string. The list's scroll position is written back to the model, so a
 * recreated list starts where the reader left off.
 */
package com.bradania.desktop.companion

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.PasswordPrompt
import com.bradania.desktop.workspace.LocalPaneHost
import kotlinx.coroutines.launch

/**
 * Renders a decoded document as text: headings, bold/italic/underline/strikethrough,
 * lists, tables, and pictures as bracketed placeholders.
 */
@Composable
fun DocumentPreviewPane(model: DocumentPreview) {
    val document = model.document
    // LOADING and PROTECTED show no status text. MISSING and UNREADABLE use a specific message
    // only while an earlier decoded document is still held, and otherwise fall back to the generic
    // cannot-show message.
    val status = when (model.state) {
        DocumentPreview.State.LOADING, DocumentPreview.State.PROTECTED -> ""
        DocumentPreview.State.MISSING -> Strings.get(
            if (document != null) "companion.missing"
            else "companion.cantShow",
        )
        DocumentPreview.State.UNREADABLE -> Strings.get(
            if (document != null) "companion.unreadable"
            else "companion.cantShow",
        )
        // Joins the update label and the text-only notice with a middle dot, dropping whichever is
        // absent. For example, with both present the result is "<updated> · <text only>", and with
        // neither it is an empty string.
        DocumentPreview.State.CURRENT -> listOfNotNull(
            model.updatedAtMillis?.let { updatedLabel(it) },
            Strings.get("companion.textOnly").takeIf { document?.textOnly == true },
        ).joinToString(" · ")
    }
    // The same label key is given to the status row and to the problem notice below, so both name
    // the same open action.
    val openLabel = if (model.format.opensInWord) "companion.openInWord"
    else "companion.openInApp"
    CompanionStatusRow(
        icon = wordIcon,
        status = status,
        isProblem = model.state == DocumentPreview.State.MISSING ||
            model.state == DocumentPreview.State.UNREADABLE,
        file = model.file,
        openLabelKey = openLabel,
    )
    if (model.state == DocumentPreview.State.PROTECTED) {
        // The unlock runs on CompanionDocuments.scope rather than in composition, so a slow unlock
        // does not block rendering.
        PasswordPrompt(
            title = "protected.title.document",
            wrongPassword = model.wrongPassword,
            unlocking = model.unlocking,
            onSubmit = { typed -> CompanionDocuments.scope.launch { model.unlock(typed) } },
        )
        // Returning here hides any document the model still holds until it is unlocked.
        return
    }
    if (document == null) {
        // PROTECTED was already handled above, so this case covers MISSING and UNREADABLE with no
        // document. LOADING shows only the status row.
        if (model.state != DocumentPreview.State.LOADING) {
            CompanionProblem(Strings.get("companion.cantShow"), model.file, openLabel)
        }
        return
    }

    // The saved anchor and offset are only initial values for the list state. Later scrolling does
    // not read them back.
    val list = rememberLazyListState(model.scrollAnchor, model.scrollOffset)
    val host = LocalPaneHost.current
    // The effect restarts, and starts collecting again, whenever the model, the list state or the
    // pane host changes.
    LaunchedEffect(model, list, host) {
        // Report the scroll position back so the pane can restore it later.
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                model.scrollAnchor = index
                model.scrollOffset = offset
            }
    }
    // These values are resolved once here and passed down, because the non-composable annotated()
    // cannot read Strings or MaterialTheme itself.
    val imageLabel = Strings.get("companion.image")
    val noteColor = MaterialTheme.colorScheme.primary
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    // Layout is fixed to left-to-right so start padding and list indents always sit on the left.
    // Right-to-left paragraphs are handled by each text's TextDirection instead.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The whole document sits in one selection region, so a selection can span paragraphs.
        SelectionContainer {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = list,
                contentPadding = PaddingValues(
                    horizontal = 28.dp,
                    vertical = 24.dp,
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                itemsIndexed(document.blocks) { _, block ->
                    when (block) {
                        is RichBlock.Paragraph -> ParagraphBlock(block, imageLabel, noteColor, quiet)
                        is RichBlock.Table -> TableBlock(block, imageLabel, noteColor, quiet)
                        // Rule is a singleton block, so it is matched by value rather than by
                        // type.
                        RichBlock.Rule -> HorizontalDivider(Modifier.padding(vertical = 12.dp))
                    }
                }
            }
        }
    }
}

/** Semibold heading styles by level; levels past 3 use the body size. */
@Composable
private fun headingStyle(level: Int): TextStyle = when (level) {
    // Each heading style copies a theme style, so the sizes follow the current MaterialTheme
    // typography.
    1 -> MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold)
    2 -> MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
    3 -> MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
    else -> MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
}

/**
 * Body text uses a fixed 15sp size with 24sp line height, whatever the theme's bodyLarge size is.
 */
@Composable
private fun bodyStyle(): TextStyle =
    MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, letterSpacing = 0.1.sp, lineHeight = 24.sp)

@Composable
private fun ParagraphBlock(p: RichBlock.Paragraph, imageLabel: String, noteColor: Color, quiet: Color, inCell: Boolean = false) {
    // An empty paragraph becomes blank vertical space: 4dp inside a table cell, 10dp elsewhere.
    if (p.runs.isEmpty()) {
        Spacer(Modifier.height(if (inCell) 4.dp else 10.dp))
        return
    }
    val base = if (p.heading > 0) headingStyle(p.heading) else bodyStyle()
    // ContentOrLtr lets the text's own characters set its direction, falling back to
    // left-to-right.
    val direction = if (p.rtl) TextDirection.Rtl else TextDirection.ContentOrLtr
    val align = when (p.align) {
        RichBlock.Align.START -> TextAlign.Start
        RichBlock.Align.CENTER -> TextAlign.Center
        RichBlock.Align.END -> TextAlign.End
    }
    val style = base.copy(textAlign = align, textDirection = direction)
    // Space above a paragraph: heading levels 1 and 2 get 18dp, deeper headings 12dp, body text
    // none. Inside a cell it is always 0.
    val top = if (inCell) 0.dp else when {
        p.heading in 1..2 -> 18.dp
        p.heading > 0 -> 12.dp
        else -> 0.dp
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = (p.level * 22).dp, top = top, bottom = if (inCell) 2.dp else 8.dp),
    ) {
        // The marker always aligns to the start, even in centered or end-aligned paragraphs. Its
        // 18dp minimum width keeps short markers lined up.
        p.marker?.let {
            Text(
                it,
                Modifier.padding(end = 8.dp).widthIn(min = 18.dp),
                style = style.copy(textAlign = TextAlign.Start),
                color = quiet,
            )
        }
        // weight(1f) gives the text all the width left after the marker.
        Text(
            annotated(p.runs, imageLabel, noteColor, quiet),
            Modifier.weight(1f),
            style = style,
        )
    }
}

@Composable
private fun TableBlock(table: RichBlock.Table, imageLabel: String, noteColor: Color, quiet: Color) {
    val line = MaterialTheme.colorScheme.outlineVariant
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 14.dp)
            .border(1.dp, line),
    ) {
        for (row in table.rows) {
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            ) {
                for (cell in row) {
                    Column(
                        Modifier
                            .weight(cell.span.toFloat())
                            .fillMaxHeight()
                            .border(0.5.dp, line)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        for (paragraph in cell.paragraphs) {
                            ParagraphBlock(paragraph, imageLabel, noteColor, quiet, inCell = true)
                        }
                    }
                }
            }
        }
    }
}

private fun annotated(
    runs: List<RichRun>,
    imageLabel: String,
    noteColor: Color,
    quiet: Color,
): AnnotatedString = buildAnnotatedString {
    for (run in runs) when (run.kind) {
        RichRun.Kind.TEXT -> {
            // Underline and strikethrough are combined when both are set. When neither is set the
            // value is null, so the span adds no decoration.
            val decoration = listOfNotNull(
                TextDecoration.Underline.takeIf { run.underline },
                TextDecoration.LineThrough.takeIf { run.strike },
            ).let { list ->
                if (list.isEmpty()) null else TextDecoration.combine(list)
            }
            withStyle(
                SpanStyle(
                    fontWeight = if (run.bold) FontWeight.Bold else null,
                    fontStyle = if (run.italic) FontStyle.Italic else null,
                    textDecoration = decoration,
                ),
            ) { append(run.text) }
        }
        // Note references are drawn as small superscript text in the theme's primary color.
        RichRun.Kind.NOTE_REFERENCE -> withStyle(
            SpanStyle(color = noteColor, fontSize = 0.72.em, baselineShift = BaselineShift.Superscript),
        ) { append(run.text) }
        // The run's own text is ignored here, and every image shows the same bracketed label.
        RichRun.Kind.IMAGE -> withStyle(
            SpanStyle(color = quiet, fontSize = 0.85.em, fontStyle = FontStyle.Italic),
        ) { append("[$imageLabel]") }
    }
}
