package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * Hint / tool-options line for the active tool. For the selection tool it
 * stays blank. For the drawing tools it renders an options bar
 * ([InkToolBar] for pen and eraser, [MarkerToolBar] for the marker); every
 * other tool gets a single hint row whose cancel button switches back to
 * the selection tool.
 */
@Composable
fun ToolHint(state: ReaderState) {
    // The when covers every Tool without an else, so a new tool will not compile until it gets a
    // branch.
    val hintText = when (state.tool) {
        ReaderState.Tool.STICKY -> Strings["reader.tool.note.hint"]
        ReaderState.Tool.AREA -> Strings["reader.tool.area.hint"]
        ReaderState.Tool.TEXT -> Strings["reader.tool.text.hint"]
        ReaderState.Tool.IMAGE -> Strings["reader.tool.image.hint"]
        // Drawing tools compose their own options bar and return before the hint row, so they
        // never get a cancel button here.
        ReaderState.Tool.PEN, ReaderState.Tool.ERASER -> {
            InkToolBar(state)
            return
        }
        ReaderState.Tool.MARKER -> {
            MarkerToolBar(state)
            return
        }
        // Null reaches the elvis return below, so the selection tool composes nothing.
        ReaderState.Tool.SELECT -> null
    } ?: return
    // Remembering on state keeps the same onClose instance across recompositions, rebuilding it
    // only when a different ReaderState is passed.
    NoticeRow(
        text = hintText,
        onClose = remember(state) { { state.toggleTool(ReaderState.Tool.SELECT) } },
        closeLabel = Strings["common.cancel"],
    )
}

/**
 * Dismissable notice row. *error* paints it with the error-container colors
 * instead of the secondary-container ones; the ✕ button calls *onClose*.
 * *closeLabel* adds a caption to the button.
 */
@Composable
fun NoticeRow(
    text: String,
    error: Boolean = false,
    onClose: () -> Unit,
    closeLabel: String? = Strings["common.close"],
) {
    val container = if (error) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.secondaryContainer
    // Content color follows the same flag as the container so text keeps the matching contrast
    // pair.
    val content = if (error) MaterialTheme.colorScheme.onErrorContainer
    else MaterialTheme.colorScheme.onSecondaryContainer
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(container)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = content,
            style = MaterialTheme.typography.bodySmall,
            // Take the remaining width so the button keeps its slot at the end.
            modifier = Modifier.weight(1f),
            // Long texts are capped at two lines.
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(onClick = onClose) {
            // Pair the ✕ with the caption when one is given.
            if (closeLabel != null) {
                Text("$closeLabel \u2715")
            } else {
                // Only an explicit null reaches here, since closeLabel defaults to the close
                // caption.
                Text("\u2715")
            }
        }
    }
}
