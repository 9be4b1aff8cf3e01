package com.bradania.desktop.reader

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.bradania.desktop.cite.QuotedPassage
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay

/** The result of Send to note: a quiet confirmation, or the reason it could not. */
@Composable
fun NoteSentNotice(state: ReaderState) {
    val sent = state.noteSent ?: return
    val failed = sent != NoteDocument.Appended.DONE
    // Only the confirmation dismisses itself; failures stay until closed.
    if (!failed) {
        // Keyed on the result and the note beside, so a new result or a different note restarts
        // the 2.5-second wait.
        LaunchedEffect(sent, state.noteBeside) {
            delay(2500)
            state.dismissNoteSent()
        }
    }
    // This is an exhaustive expression over the enum, so a new Appended value won't compile until
    // it gets a message.
    val key = when (sent) {
        NoteDocument.Appended.DONE -> "reader.sendToNote.done"
        NoteDocument.Appended.READ_ONLY -> "reader.sendToNote.readOnly"
        NoteDocument.Appended.CONFLICT -> "reader.sendToNote.conflict"
        NoteDocument.Appended.NOT_LOADED -> "reader.sendToNote.failed"
    }
    // With no note beside, the name argument is an empty string.
    val message = Strings.get(key, state.noteBeside?.name.orEmpty())
    NoticeRow(message, failed, state::dismissNoteSent)
}

/**
 * A quiet, auto-dismissing line for markup actions, dismissible with the mouse.
 * When a mark was removed, the notice names what was removed rather than
 * announcing a state that did not change.
 */
@Composable
fun MarkupNoticeRow(state: ReaderState) {
    val notice = state.markupNotice ?: return
    // Each new notice restarts the 6-second timer, and the dismissal names the notice it waited
    // for.
    LaunchedEffect(notice) {
        delay(6000)
        state.dismissMarkupNotice(notice)
    }
    val message = when (val removed = notice.removedKind) {
        null -> Strings.get("reader.markup.already")
        else -> Strings.get(
            "reader.markup.removed",
            Strings.get(if (removed == "underline") "reader.underline" else "reader.highlight"),
        )
    }
    NoticeRow(message, onClose = { state.dismissMarkupNotice(notice) })
}

/** What Copy, Copy with page and Send to note all work from: the live selection, or a click-selected mark. */
fun quotedSelection(state: ReaderState): QuotedPassage? {
    // A live selection wins over a click-selected mark for both text and pages. With neither,
    // nothing is quoted.
    val text = state.selection?.text ?: state.selectedAnnotation?.displayText ?: return null
    // A live selection always yields exactly one page.
    val pages = state.selection?.let { listOf(it.pageIndex) }
        ?: state.annotationPages(state.selectedAnnotation?.id ?: return null)
    return QuotedPassage(text = text, pageIndexes = pages, pageLabels = state.pageLabels)
}

/**
 * Copy or Copy with page -- the bracket tag appears only when asked for.
 *
 * The hint is offered on plain Copy and recorded on Copy with page -- see
 * [com.bradania.desktop.ui.help.HintCenter.featureUsed].
 */
fun copySelection(state: ReaderState, withPage: Boolean, via: Analytics.Via = Analytics.Via.BUTTON) {
    val quoted = quotedSelection(state) ?: return
    val out = if (withPage) quoted.withPage else quoted.text
    if (withPage) {
        HintCenter.featureUsed(HintId.COPY_WITH_PAGE)
    } else {
        HintCenter.offer(HintId.COPY_WITH_PAGE)
    }
    // No clipboard owner is passed, so nothing is told when later content replaces this text.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(
        StringSelection(out),
        null,
    )
    // Only Copy with page is counted in analytics.
    if (withPage) {
        Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, Analytics.Surface.PDF)
    }
}

/** Translate the selection. */
@Composable
private fun TranslateButton(state: ReaderState) {
    TextButton({ translateSelection(state) }) {}
}
