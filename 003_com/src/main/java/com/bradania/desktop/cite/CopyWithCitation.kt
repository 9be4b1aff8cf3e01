package com.bradania.desktop.cite

import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.cite.styles.CitationFormatSource
import com.bradania.mendeley.cite.styles.CitationQuote
import com.bradania.mendeley.cite.styles.CitationStyle
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.StyledText
import com.bradania.mendeley.observability.Analytics
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copy a passage *with* the citation for the paper it came from, in the
 * style from [CitationStylePreference]. The clipboard gets plain text and,
 * when the text is styled, HTML.
 *
 * A paper that can't be cited (see [canCite]) has its quote copied as-is.
 */
object CopyWithCitation {

    /** Local and companion papers carry no citation. */
    fun canCite(paper: OpenPaper): Boolean = !paper.isLocal && !paper.isCompanion

    /**
     * Copy [passage] from [paper], cited in the chosen style, as a
     * hand-off job.
     */
    fun copy(
        passage: QuotedPassage,
        paper: OpenPaper,
        jobs: HandOffJobs,
        via: Analytics.Via,
        surface: Analytics.Surface,
    ) {
        val style = CitationStylePreference.current
        // A paper that can't be cited skips the hand-off job and copies the quote with its page
        // straight away.
        if (!canCite(paper)) {
            jobs.post(finish(StyledText(passage.withPage), cited = false, style, via, surface))
            return
        }
        jobs.run(
            busyKey = "cite.busy",
            errorKey = "cite.error",
            noticeOnSuccess = true,
        ) {
            // Composing may fetch formatted references, so it runs inside the job, which shows the
            // busy and error notices.
            val (text, cited) = compose(passage, paper, style)
            finish(text, cited, style, via, surface)
        }
    }

    /**
     * Write composed text to the clipboard and produce the notice. A failed
     * write is reported through the notice rather than thrown.
     */
    internal fun finish(
        text: StyledText,
        cited: Boolean,
        style: CitationStyle,
        via: Analytics.Via,
        surface: Analytics.Surface,
    ): HandOffNotice {
        // The clipboard write happens before the analytics call, so only copies that reached the
        // clipboard are counted.
        val copied = write(text)
        // Counts only what reached the clipboard.
        if (copied) Analytics.featureUsed(Analytics.Feature.COPY_CITATION, via, surface)
        return notice(copied, cited, style)
    }

    /**
     * The notice for an outcome: an error when the clipboard refused the
     * write, otherwise whether the quote went out with a citation.
     */
    fun notice(copied: Boolean, cited: Boolean, style: CitationStyle): HandOffNotice = when {
        // A failed write takes precedence over the citation outcome, so a cited quote that never
        // reached the clipboard still reports an error.
        !copied -> HandOffNotice(Strings.get("export.error.clipboard"), isError = true)
        cited -> HandOffNotice(Strings.get("cite.done.withCitation", style.displayName))
        // Quote without a citation.
        else -> HandOffNotice(Strings.get("cite.noLibrary"))
    }

    /**
     * The quote, styled, together with the reference [source] formats for
     * [paper] in [style]. Papers that can't be cited get the quote with its
     * page only.
     */
    suspend fun compose(
        passage: QuotedPassage,
        paper: OpenPaper,
        style: CitationStyle,
        source: () -> CitationFormatSource = { CitationSources.current(4000L) },
        request: (OpenPaper) -> CiteRequest = { it.citeRequest() },
    ): Composed = if (!canCite(paper)) {
        Composed(StyledText(passage.withPage), cited = false)
    } else withContext(Dispatchers.IO) {
        val asked = request(paper)
        // The result is looked up by the request's key, so the formatted reference may be null
        // when the source returns nothing for that key.
        val formatted = source().references(listOf(asked), style)[asked.resultKey]
        Composed(CitationQuote.compose(passage.text, passage.locator, formatted, style), cited = true)
    }

    /**
     * Place [text] on the system clipboard. Any failure is swallowed and
     * reported as `false`.
     */
    fun write(text: StyledText): Boolean = runCatching {
        // No clipboard owner is passed, so losing ownership later is never signalled.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable(text), null)
    }.isSuccess

    /** The clipboard payload: plain text plus the HTML form, if any. */
    fun transferable(text: StyledText): Transferable =
        CitationSelection(text.plain, html(text))

    /**
     * The HTML body with a UTF-8 declaration, or null when no run carries
     * italic, bold or superscript styling.
     */
    fun html(text: StyledText): String? {
        // Plain runs gain nothing from HTML, so only the string flavor is offered.
        if (text.runs.none { it.italic || it.bold || it.superscript }) return null
        // The charset declaration keeps non-ASCII text intact when pasted, and line breaks become
        // <br> so they survive in HTML.
        return "<meta charset=\"utf-8\">" + text.html.replace("\n", "<br>")
    }

    /** Offers the HTML fragment flavor (when present) and the string flavor. */
    class CitationSelection(val plain: String, val html: String?) : Transferable {

        /**
         * HTML comes first so that targets which read the flavors in order prefer the styled form.
         */
        private val flavors: List<DataFlavor> = listOfNotNull(
            html?.let { DataFlavor.fragmentHtmlFlavor },
            DataFlavor.stringFlavor,
        )

        override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.toTypedArray()

        override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = flavors.any { it == flavor }

        @Throws(UnsupportedFlavorException::class)
        override fun getTransferData(flavor: DataFlavor?): Any =
            if (html != null && DataFlavor.fragmentHtmlFlavor == flavor) {
                html
            } else {
                // Any flavor other than the offered ones, including HTML when none is present,
                // throws instead of falling back to plain text.
                if (DataFlavor.stringFlavor != flavor) throw UnsupportedFlavorException(flavor)
                plain
            }
    }

    data class Composed(val text: StyledText, val cited: Boolean)
}
