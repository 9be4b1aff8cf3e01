/*
 * Wires the desktop reader's selection translation into the shared SelectionTranslationState.
 * SelectionTranslation maps each paper's gate toggle to an answer, treats the reader as ready when
 * the gate reports nothing missing, and reads the current target language. The default translate
 * function, translateSelectionText, uses the Own Key engine when it is active and the local plugin
 * host otherwise; each path throws IOException when no usable text comes back.
 * SelectionTranslationCard renders that state for the reader. It shows the source, the result, a
 * status line, and Copy and Translate again buttons, and Translate again feeds the same paper and
 * source back into the state.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.plugin.TranslatePlugin
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.translation.LabelledCopies
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.desktop.translation.translationAILabel
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslatedSelection
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import com.bradania.zotero.translation.aiLabelStyle
import com.bradania.zotero.translation.labelledTranslation
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Desktop's per-paper selection translation, in the shared shape.
 *
 * Each paper's gate toggle is mapped to the shared selection answer; the pipeline itself
 * lives in [SelectionTranslationState].
 */
class SelectionTranslation(
    scope: CoroutineScope,
    /** Performs the actual translation of the selected text. */
    translate: suspend (String, TranslationTargetLanguage, () -> Boolean, (String) -> Unit) -> TranslatedSelection =
        ::translateSelectionText,
    /** The paper's gate toggle. */
    gate: (OpenPaper) -> ReadingTranslationGate.Toggle = ReadingTranslationGate::ask,
    ready: () -> Boolean = {
        ReadingTranslationGate.missing() == null
    },
    language: () -> TranslationTargetLanguage? = { TranslationTarget.translating },
) : SelectionTranslationState<OpenPaper>(scope, translate, { paper -> gate(paper).selectionAnswer }, ready, language)

/** What the selection's AI button answers for this gate state: ON starts a translation, SETUP
 * asks for setup, and PURCHASE or OFF show nothing. */
val ReadingTranslationGate.Toggle.selectionAnswer: SelectionTranslationState.Answer
    get() = when (this) {
        ReadingTranslationGate.Toggle.ON -> SelectionTranslationState.Answer.START
        ReadingTranslationGate.Toggle.SETUP -> SelectionTranslationState.Answer.SETUP
        // The when has no else branch, so adding a toggle value forces a new mapping here.
        ReadingTranslationGate.Toggle.PURCHASE, ReadingTranslationGate.Toggle.OFF ->
            SelectionTranslationState.Answer.NOTHING
    }

/** The Reader's translation path. A working Own Key engine is served; otherwise the local
 * plugin host runs the selection as one unit. */
suspend fun translateSelectionText(
    text: String,
    language: TranslationTargetLanguage,
    isCancelled: () -> Boolean,
    onText: (String) -> Unit,
): TranslatedSelection {
    // When OwnKey.live is null, the safe call makes the comparison false, so the local plugin path
    // is used.
    if (OwnKey.live?.activeEngine() == AIEngine.OWN_KEY) {
        // isCancelled and onText are not used on this path, so it reports no partial text and
        // returns only the final result.
        val out = OwnKey.translation.translateText(text, language.english, null)
        // A whitespace-only reply counts as a failure; the exception is left to the caller.
        if (out.trim().isEmpty()) throw IOException("empty")
        return TranslatedSelection(out.trim(), Analytics.TranslationEngine.OWN_KEY)
    }
    // Otherwise the local plugin host translates on this device.
    val run = runInterruptible(Dispatchers.IO) {
        // runInterruptible runs the blocking call on the IO dispatcher and interrupts it if the
        // coroutine is cancelled; isCancelled and onText are also passed through to the plugin
        // host.
        PluginHost.translate.runUnit(
            TranslationUnitRun.Request(text = text, target = language),
            TranslatePlugin.Priority.LOCAL,
            isCancelled,
            onText,
        )
    }
    // A null run and a run not flagged isTranslation both end in the "not translated" IOException.
    val local = run?.takeIf { it.isTranslation }?.text
        ?: throw IOException("not translated")
    // Unlike the Own Key path, this text is returned without trimming.
    return TranslatedSelection(local, Analytics.TranslationEngine.THIS_DEVICE)
}

/**
 * Renders nothing when there is no source, though the settings dialog can still open above that
 * check.
 */
@Composable
fun SelectionTranslationCard(state: ReaderState) {
    val t = state.selectionTranslation
    // The translation settings dialog, while setup is wanted.
    if (t.setupWanted != null) TranslationSettingsDialog(t::setupClosed)
    // The dialog is placed before this early return so setup can be shown even with no selection.
    val source = t.source ?: return
    val aiLabel = rememberTranslationAILabel()
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = RoundedCornerShape(8.dp),
        tonalElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The source, compact: at most two lines.
            Text(
                source,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Result and status are independent: a result from an earlier run can stay on screen
            // while a new run is busy or has failed.
            val result = t.text
            if (result != null) {
                LabelledCopies(aiLabel) {
                    SelectionContainer {
                        // The translation is capped at 240 dp tall and scrolls past that, so long
                        // passages do not push the buttons off the card.
                        Text(
                            labelledTranslation(result, aiLabel, aiLabelStyle(12.sp)),
                            modifier = Modifier.padding(top = 6.dp)
                                .heightIn(max = 240.dp)
                                .verticalScroll(rememberScrollState()),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Status: the provider's own failure message when known, the generic one otherwise.
            val status = when {
                // Failure is checked before busy, so a failed state shows its message even if busy
                // is also set. The provider failure is turned into a string key, with the generic
                // key as fallback.
                t.failed -> t.providerFailure?.let {
                    OwnKeyMessages.key(it)
                } ?: "reader.translateSelection.failed"
                t.busy -> "reading.translation.working"
                else -> null
            }
            if (status != null) {
                // Status holds a string key, resolved here; failure text uses the error color, and
                // progress text uses a dimmed variant.
                Text(
                    Strings.get(status),
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (t.failed) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
            ) {
                // Copy is hidden while busy, so a stale result cannot be copied during a new run.
                if (result != null && !t.busy) {
                    // The label is read again at click time, so the copied text follows the
                    // setting in force then rather than the one remembered for display.
                    TextButton(onClick = {
                        // The clipboard text, labelled by the current AI label setting.
                        val text = translationAILabel()?.copied(result) ?: result
                        Toolkit.getDefaultToolkit().systemClipboard
                            .setContents(StringSelection(text), null)
                    }) { Text("Copy") }
                }
                // Always shown once a source exists; it re-asks with the same paper and source,
                // which goes back through the gate answer.
                TextButton(onClick = { t.ask(state.paper, source) }) { Text("Translate again") }
            }
        }
    }
}
