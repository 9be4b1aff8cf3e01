package com.bradania.desktop.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.bradania.desktop.export.ExportChooser
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.workspace.Workspace

/** What a flavour shows under a note's outline (Mendeley: organizing its papers and theme passages); nothing by default. */
val LocalThemeSections = staticCompositionLocalOf<@Composable (NoteDocument, NoteOutline, (NoteSource, String?) -> Unit) -> Unit> { { _, _, _ -> } }

/**
 * The outline view of a Markdown note: its sections with their blocks, each passage with the quote
 * and comment it carries. A block with a source opens it through [onOpenSource]; movable blocks
 * step up and down within the note while it is editable. A [problem] opening a source shows above
 * the outline until [dismissProblem].
 */
@Composable
internal fun NoteOutlinePane(
    model: NoteDocument,
    onOpenSource: (NoteSource, String?) -> Unit,
    problem: Workspace.SourceProblem?,
    dismissProblem: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val outline = remember(model.text) { NoteOutline.parse(model.text) }
    val scope = rememberCoroutineScope()
    val copied = remember(model) { mutableStateOf(false) }
    val exported = remember(model) { mutableStateOf(false) }
    var exportMenu by remember { mutableStateOf(false) }
    Column(modifier) {
        // Copy the theme as Markdown, or export it to a file (Markdown or Word).
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = { scope.launch { exportAndCopyMarkdown(outline, copied) } }) {
                Icon(if (copied.value) Icons.Outlined.Check else Icons.Outlined.ContentCopy, Strings.get("outline.copyMarkdown"))
            }
            Box {
                TextButton(onClick = { exportMenu = true }) {
                    Text(Strings.get("theme.export.menu"))
                    Icon(Icons.Filled.ArrowDropDown, null)
                }
                DropdownMenu(expanded = exportMenu, onDismissRequest = { exportMenu = false }) {
                    for ((label, extension) in listOf("Markdown (.md)" to ".md", "Word (.docx)" to ".docx")) {
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            exportMenu = false
                            val title = outline.sections.firstOrNull { it.title.isNotBlank() }?.title ?: Strings.get("outline.untitled")
                            ExportChooser.saveFile(Strings.get("theme.export.menu"), title + extension, extension)?.let { file ->
                                scope.launch {
                                    if (extension == ".md") exportMarkdownFile(file, outline, exported)
                                    else exportThemeDocx(file, outline, exported)
                                }
                            }
                        })
                    }
                }
            }
        }
        if (problem != null) {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    Strings.get("companion.source.notInLibrary"),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = dismissProblem) { Text(Strings.get("action.dismiss")) }
            }
        }
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp)) {
            for (section in outline.sections) {
                // The preamble before the first heading has no title row.
                if (section.headingLine != null) {
                    item(key = "section-" + section.id) {
                        Text(
                            section.title.ifBlank { Strings.get("outline.untitled") },
                            style = if (section.level <= 1) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp, start = ((section.level - 1).coerceAtLeast(0) * 12).dp),
                        )
                    }
                }
                items(section.blocks, key = { "block-" + it.id }) { block ->
                    OutlineBlockRow(model, outline, block, onOpenSource)
                }
            }
            item(key = "theme-sections") { LocalThemeSections.current(model, outline, onOpenSource) }
        }
    }
}

@Composable
private fun OutlineBlockRow(
    model: NoteDocument,
    outline: NoteOutline,
    block: NoteOutline.Block,
    onOpenSource: (NoteSource, String?) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                block.quote?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                    )
                } ?: Text(block.body, style = MaterialTheme.typography.bodyMedium, maxLines = 8, overflow = TextOverflow.Ellipsis)
                block.citation?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                block.comment?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // Moving rewrites the note's text, so only an editable note offers it.
            if (block.movable && model.editable) {
                IconButton(onClick = { outline.step(block.id, -1)?.let(model::edit) }) {
                    Icon(Icons.Outlined.KeyboardArrowUp, Strings.get("outline.shortcuts.moveUp"))
                }
                IconButton(onClick = { outline.step(block.id, 1)?.let(model::edit) }) {
                    Icon(Icons.Outlined.KeyboardArrowDown, Strings.get("outline.shortcuts.moveDown"))
                }
            }
        }
        block.source?.let { source ->
            TextButton(onClick = { onOpenSource(source, block.quote) }) { Text(Strings.get("outline.openSource")) }
        }
        HorizontalDivider()
    }
}
