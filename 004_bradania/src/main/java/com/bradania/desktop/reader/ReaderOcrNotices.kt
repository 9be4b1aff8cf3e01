/*
 * Draws the one-line OCR notice above a reader page and builds the status text for a find that has
 * to recognize pages first. RecognitionNotice reads state.ocr on each recomposition and shows
 * either recognition progress, a timed "ready" message, or a blocked line with an optional fix
 * button and a dismiss button. The ready branch starts an effect that offers a hint, waits, then
 * clears the notice flag, so that branch is dropped on the next recomposition. recognitionFindText
 * is independent of the composables and only turns a find notice into localized text.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ocr.PaperOcr
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.pdf.ocr.OcrFind
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.ui.AppPrefs

import kotlinx.coroutines.delay

/** Info line above the page: recognition progress, completion, or why recognition is blocked. */
@Composable
internal fun RecognitionNotice(state: ReaderState) {
    val ocr = state.ocr
    val status = ocr.status
    // Branches are tested in order, so progress hides a finished or blocked notice; when none
    // matches, nothing is drawn.
    when {
        status is OcrStatus.Recognizing -> InfoLine(Strings.get("ocr.recognizing", status.total))
        ocr.finishedNotice && status == OcrStatus.Ready -> {
            // Keyed on Unit, the effect runs once while this branch stays composed; if status
            // leaves Ready before the delay ends, the effect is cancelled and
            // dismissFinishedNotice is never called.
            LaunchedEffect(Unit) {
                HintCenter.offer(HintId.OCR_HL_PEN)
                delay(READY_NOTICE_MILLIS)
                ocr.dismissFinishedNotice()
            }
            InfoLine(Strings.get("ocr.ready"))
        }
        ocr.blocked != null && !ocr.blockedDismissed -> BlockedLine(state, ocr.blocked!!)
    }
}

@Composable
private fun BlockedLine(state: ReaderState, blocked: PaperOcr.Blocked) {
    val ocr = state.ocr
    val text: String
    // Both vals are assigned exactly once in each branch of the exhaustive when over the Blocked
    // values.
    val action: Pair<String, () -> Unit>?
    when (blocked) {
        PaperOcr.Blocked.TURNED_OFF -> {
            text = Strings.get("ocr.blocked.off")
            // The remembered lambda is rebuilt only when state or ocr changes; it enables OCR in
            // preferences and restarts recognition only if a document is open.
            action = Strings.get("ocr.blocked.off.action") to remember(state, ocr) { {
                AppPrefs.updateOcrEnabled(true)
                state.document?.let { ocr.restart(it) }
            } }
        }
        PaperOcr.Blocked.NO_LANGUAGE -> {
            text = Strings.get("ocr.blocked.language")
            action = Strings.get("ocr.blocked.language.action") to remember { {
                // runCatching swallows any failure to open the settings URI, so the click does
                // nothing instead of throwing.
                runCatching { browse(WINDOWS_LANGUAGE_SETTINGS) }
            } }
        }
        PaperOcr.Blocked.UNAVAILABLE -> {
            text = Strings.get("ocr.blocked.unavailable")
            action = null
        }
    }
    val dismiss = remember(ocr) { ocr::dismissBlocked }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only branches with a non-null action get a fix button; UNAVAILABLE shows just the
        // dismiss button.
        action?.let { (label, run) -> TextButton(onClick = run) { Text(label) } }
        TextButton(onClick = dismiss) { Text(Strings.get("action.dismiss")) }
    }
}

@Composable
private fun InfoLine(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Opened through browse by the NO_LANGUAGE action.
 */
const val WINDOWS_LANGUAGE_SETTINGS = "ms-settings:regionlanguage"
/**
 * 6_000 ms keeps the ready line visible for six seconds.
 */
private const val READY_NOTICE_MILLIS = 6_000L

/** Status text for a find that has to recognize pages first; null when there is nothing to show. */
fun recognitionFindText(notice: OcrFind.Notice?): String? = when (notice) {
    is OcrFind.Notice.Recognizing -> Strings.get("ocr.find.recognizing", notice.done, notice.total)
    is OcrFind.Notice.Hits -> Strings.get("ocr.find.hits", notice.count)
    OcrFind.Notice.NoMatch -> Strings.get("ocr.find.none")
    // A null notice yields null, meaning the caller shows no find status.
    null -> null
}
