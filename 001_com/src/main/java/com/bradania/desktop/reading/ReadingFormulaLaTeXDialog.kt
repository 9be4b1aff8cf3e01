package com.bradania.desktop.reading

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.FormulaLaTeXRequest.Phase
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * The formula card of [formula]'s open request: the rendered crop, then Convert through the own key,
 * and the LaTeX to copy. Closing closes the card.
 */
@Composable
fun ReadingFormulaLaTeXDialog(formula: ReadingFormulaLaTeX, model: ReadingSurfaceModel) {
    val request = formula.request ?: return
    val phase = request.phase
    AlertDialog(
        onDismissRequest = formula::close,
        title = { Text(Strings.get("reading.formula.title")) },
        text = {
            Column(Modifier.widthIn(min = 360.dp, max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                formula.crop?.let { Image(it, request.card.text, Modifier.heightIn(max = 240.dp), contentScale = ContentScale.Fit) }
                when (phase) {
                    Phase.Preparing, Phase.Running -> LinearProgressIndicator()
                    Phase.Ready -> Text(Strings.get("reading.formula.explain"), style = MaterialTheme.typography.bodySmall)
                    is Phase.Done -> SelectionContainer { Text(phase.latex, fontFamily = FontFamily.Monospace) }
                    is Phase.Failed -> Text(
                        Strings.get(phase.error?.let { OwnKeyMessages.key(it) } ?: "reading.formula.renderFailed"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            if (phase is Phase.Done) {
                Button(onClick = { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(phase.latex), null) }) {
                    Text(Strings.get("reading.formula.copy"))
                }
            } else {
                Button(onClick = request::run, enabled = request.canRun) { Text(Strings.get("reading.formula.convert")) }
            }
        },
        dismissButton = { TextButton(onClick = formula::close) { Text(Strings.get("action.cancel")) } },
    )
}
