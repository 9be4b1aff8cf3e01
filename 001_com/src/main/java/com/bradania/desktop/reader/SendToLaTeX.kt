package com.bradania.desktop.reader

import com.bradania.desktop.cite.CopyWithCitation
import com.bradania.desktop.cite.QuotedPassage
import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.family.DesktopLaTeXFamily
import com.bradania.desktop.i18n.Strings
import com.bradania.family.FamilyEdition
import com.bradania.mendeley.family.latex.LaTeXInbox
import com.bradania.mendeley.observability.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Send [passage] to the LaTeX family, or just the open paper when there is no
 * passage, and report the outcome as a hand-off notice.
 */
fun sendToLaTeX(state: ReaderState, passage: QuotedPassage?) {
    // The two keys are the busy and failure strings; the block's returned notice, or null, is what
    // gets reported.
    state.handOff.run("latex.send_busy", "latex.send_failed") {
        // The passage's own labels win over the reader's, since a passage may carry labels of its
        // own.
        val labels = passage?.labels ?: state.pageLabels
        // A cite function is passed only when the labels have entries, so the family can fall back
        // to plain page numbers otherwise.
        val pageLabel: ((Int) -> String)? = if (labels.any) labels::cite else null
        // The page link is built on the IO dispatcher; if that fails the
        // passage is sent without one.
        val link = passage?.let {
            withContext(Dispatchers.IO) { runCatching { CopyWithCitation.pageLinkOf(it, state.paper) }.getOrNull() }
        }
        when (
            DesktopLaTeXFamily.send(
                state.paper,
                passage?.text,
                passage?.pages ?: emptyList(),
                pageLabel,
                link
            )
        ) {
            LaTeXInbox.Outcome.SENT -> HandOffNotice(Strings.get("latex.send_sent"))
            LaTeXInbox.Outcome.WAITING -> HandOffNotice(Strings.get("latex.send_waiting"))
            // When the LaTeX edition is listed, the miss is recorded as an unclaimed family
            // opening and no notice is shown.
            LaTeXInbox.Outcome.NOT_INSTALLED -> if (DesktopLaTeXFamily.latexListed) {
                Analytics.familyOpened(FamilyEdition.LATEX.id, claimed = false)
                null
            } else {
                HandOffNotice(Strings.get("latex.not_installed"))
            }
            LaTeXInbox.Outcome.FAILED -> HandOffNotice(Strings.get("latex.send_failed"), isError = true)
            // Nothing was attempted (not offered, blank text, no catalogue entry): no notice.
            null -> null
        }
    }
}
