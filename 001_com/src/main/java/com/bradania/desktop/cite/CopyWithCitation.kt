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
import com.bradania.mendeley.export.CopyFormat
import com.bradania.mendeley.export.CopyFormats
import com.bradania.mendeley.export.ParagraphLink
import com.bradania.mendeley.observability.Analytics

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assembles the clipboard payload for "Copy with citation": the selected passage, an
 * inline citation in the chosen style when one can be built, and an optional paragraph
 * link. When no citation can be built the payload is the passage with its page and the
 * link alone.
 */
object CopyWithCitation {

    /** What was placed on the clipboard: the plain text, its optional HTML twin, and
     *  whether a paragraph link was added. */
    data class Clip(val plain: String, val html: String?, val linked: Boolean = false)

    /** Builds the clip in the format the user picked. */
    fun clip(passage: QuotedPassage, composed: Composed, format: CopyFormat): Clip =
        when (format) {
            /**
             * The linked path marks the clip as linked only when the paragraph-link builder
             * returns HTML; the fallback never counts as linked, so the link notice cannot fire
             * without a link.
             */
            CopyFormat.RICH ->
                // Linked HTML comes from the paragraph-link builder; without a link the
                // styled text's own HTML is used.
                ParagraphLink.html(composed.parts, composed.link)
                    ?.let { Clip(composed.text.plain, "<meta charset=\"utf-8\">$it", linked = true) }
                    ?: Clip(composed.text.plain, html(composed.text))
            /**
             * Markdown counts as linked only when there is both a link and a non-empty citation,
             * matching the cases where the link ends up in the text.
             */
            CopyFormat.MARKDOWN -> Clip(
                CopyFormats.markdown(composed.parts, composed.link),
                html = null,
                linked = !composed.link.isNullOrEmpty() && !composed.parts.citation.isEmpty(),
            )
            /**
             * LaTeX counts as linked whenever a non-empty link exists, even without a resolved
             * citation.
             */
            CopyFormat.LATEX -> Clip(
                CopyFormats.latex(
                    text = passage.text,
                    locator = passage.pageCitation,
                    // The key is only cited when a citation was actually resolved.
                    key = composed.key.takeIf { composed.cited },
                    link = composed.link,
                ),
                html = null,
                linked = !composed.link.isNullOrEmpty(),
            )
        }

    /** Whether the paper can be cited: local and companion papers cannot. */
    fun canCite(paper: OpenPaper): Boolean =
        !paper.isLocal && !paper.isCompanion

    /**
     * The whole action. A passage whose paper cannot be cited is copied right away with its
     * page and link; otherwise the citation is composed as a hand-off job.
     */
    fun copy(
        passage: QuotedPassage,
        paper: OpenPaper,
        jobs: HandOffJobs,
        via: Analytics.Via,
        surface: Analytics.Surface,
    ) {
        // The preferences are read once here and handed to the job as values.
        val style = CitationStylePreference.current
        // The format is fixed at the start so a preference change while the job runs cannot mix
        // formats between composing and writing.
        val format = CitationStylePreference.copyFormat
        if (!canCite(paper)) {
            // Uncitable papers skip the busy job entirely; nothing is fetched, so the result is
            // posted straight away.
            jobs.post(finish(passage, Composed(passage.withPageParts, cited = false, link = linkOf(passage, paper, null)), format, style, via, surface))
            return
        }
        // Citable papers go through a job because composing may wait on the citation source, up to
        // the 4000 ms passed to it by default.
        jobs.run("cite.busy", "cite.error") {
            finish(passage, compose(passage, paper, style, format = format), format, style, via, surface)
        }
    }

    /** Builds the clip, writes it and answers with a notice that says whether a
     *  citation was included. */
    internal fun finish(
        passage: QuotedPassage,
        composed: Composed,
        format: CopyFormat,
        style: CitationStyle,
        via: Analytics.Via,
        surface: Analytics.Surface,
    ): HandOffNotice {
        val clip = clip(passage, composed, format)
        val copied = write(clip)
        // Usage is recorded only for copies that actually reached the clipboard.
        if (copied) {
            Analytics.featureUsed(Analytics.Feature.COPY_CITATION, via, surface)
        }
        // A failed write never reports a link, so the one-time link notice is not used up by a
        // copy that did not reach the clipboard.
        return notice(copied, cited = composed.cited, style, linked = copied && clip.linked)
    }

    fun notice(copied: Boolean, cited: Boolean, style: CitationStyle, linked: Boolean = false): HandOffNotice =
        if (!copied) {
            // Clipboard failure wins over every other message, cited or not.
            HandOffNotice(Strings.get("export.error.clipboard"), isError = true)
        } else {
            val message = if (cited) Strings.get("cite.done.withCitation", style.displayName)
            else Strings.get("cite.noLibrary")
            // The first linked copy announces the paragraph link once.
            if (linked && !CitationStylePreference.paragraphLinkNoticeShown) {
                CitationStylePreference.markParagraphLinkNoticeShown()
                HandOffNotice(Strings.get("cite.paragraphLinkAdded"))
            } else {
                HandOffNotice(message)
            }
        }

    /** Writes the passage with its page and, when a paper is given, its paragraph link. */
    fun copyWithPage(passage: QuotedPassage, paper: OpenPaper?): Boolean {
        val link = paper?.let { pageLinkOf(passage, it) }
        val composed = Composed(passage.withPageParts, cited = false, link = link)
        return write(clip(passage, composed, CitationStylePreference.copyFormat))
    }

    /** The paragraph link for a passage, built with a cite request when the paper can be cited. */
    fun pageLinkOf(passage: QuotedPassage, paper: OpenPaper): String? =
        linkOf(passage, paper, request = if (canCite(paper)) paper.citeRequest(BibRecord.of(paper, null), "") else null)

    /** The paragraph link for a passage, or null when paragraph links are off or the
     *  paper is a companion. */
    fun linkOf(
        passage: QuotedPassage,
        paper: OpenPaper,
        request: com.bradania.mendeley.cite.styles.CiteRequest?,
    ): String? {
        // Returns null for companion papers and when links are off; local papers still get a link,
        // built without a cite request.
        if (!CitationStylePreference.addsParagraphLinks || paper.isCompanion) return null
        return com.bradania.mendeley.export.ParagraphLink.forPassage(
            documentId = paper.documentId,
            fileId = paper.fileId,
            groupId = paper.groupId,
            pageIndex = passage.pages.firstOrNull() ?: 0,
            annotationKey = passage.annotationKey,
            quote = passage.text,
            // The request's DOI wins over the paper's metadata.
            cite = request?.let { ParagraphLink.citeOf(it) },
            doi = request?.record?.doi ?: paper.metadata?.doi,
        )
    }

    /** The parts to copy, whether a citation was resolved, and the optional paragraph
     *  link and citation key. */
    data class Composed(
        val parts: CitationQuote.Parts,
        val cited: Boolean,
        val link: String? = null,
        /** The key the LaTeX clip cites with. */
        val key: String? = null,
    ) {
        val text: StyledText get() = parts.text
    }

    /**
     * Fetches (when possible) the citation for the paper off the caller's thread and
     * returns the parts to copy. A paper that cannot be cited gets the passage with its
     * page and link.
     *
     * @param source supplies the citation formatter.
     */
    suspend fun compose(
        passage: QuotedPassage,
        paper: OpenPaper,
        style: CitationStyle,
        source: () -> CitationFormatSource = { CitationSources.current(4000L) },
        request: (OpenPaper) -> CiteRequest = { it.citeRequest() },
        format: CopyFormat = CopyFormat.RICH,
        key: (OpenPaper) -> String = { CitedRows.copiedKey(it, CitationKeyForm.BARE) },
    ): Composed {
        if (!canCite(paper)) {
            return Composed(passage.withPageParts, cited = false, link = linkOf(passage, paper, null))
        }
        // Off the caller's thread, which may be the UI's.
        return withContext(Dispatchers.IO) {
            val citeRequest = request(paper)
            // Any failure while formatting, including a timeout from the source, and a paper the
            // source has no reference for, falls back to the passage with its page rather than
            // failing the copy.
            val parts = runCatching {
                val entry = source().references(listOf(citeRequest), style)[citeRequest.resultKey] ?: return@runCatching null
                CitationQuote.composeParts(passage.text, passage.locator, entry, style)
            }.getOrNull()
            // The link is built with the cite request even when formatting failed, so it can still
            // carry the request's DOI and key.
            val link = linkOf(passage, paper, citeRequest)
            if (parts == null) {
                Composed(passage.withPageParts, cited = false, link = link)
            } else {
                // The citation key is only computed for LaTeX, the one format that uses it.
                Composed(parts, cited = true, link = link, key = if (format == CopyFormat.LATEX) key(paper) else null)
            }
        }
    }

    /** Writes the payload to the system clipboard — HTML when present, always plain
     *  text. Returns false rather than throwing if the platform refuses the access. */
    fun write(text: StyledText): Boolean = runCatching {
        // Any exception from the platform clipboard, such as it being held by another application,
        // turns into false.
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(transferable(text), null)
    }.isSuccess

    /** Writes an already-built clip to the system clipboard. */
    private fun write(clip: Clip): Boolean = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(selection(clip), null)
    }.isSuccess

    /** The clipboard payload for an already-built clip. */
    fun selection(clip: Clip): Transferable = CitationSelection(clip.plain, clip.html)

    /** Clipboard payload: the styled HTML when there is any, paired with plain text. */
    fun transferable(text: StyledText): Transferable = CitationSelection(text.plain, html(text))

    /** The HTML twin, present only when the text carries formatting plain text
     *  cannot show: italic, bold, superscript. */
    fun html(text: StyledText): String? {
        // Plain runs gain nothing from HTML, so no HTML flavour is offered and pasting keeps the
        // target's own formatting.
        val interesting = text.runs.any { it.italic || it.bold || it.superscript }
        // Newlines become <br> because HTML collapses them into spaces; the meta tag keeps
        // receivers from misreading non-ASCII characters such as accented author names.
        return if (interesting) "<meta charset=\"utf-8\">" + text.html.replace("\n", "<br>") else null
    }

    /**
     * One clip, two flavours: HTML for applications that can hold it, plain text for the
     * ones that cannot.
     */
    class CitationSelection(
        val plain: String,
        val html: String?,
    ) : Transferable {
        /**
         * HTML flavour is listed first and only when there is HTML, so receivers prefer it and
         * never see an HTML flavour with nothing behind it; plain text is always offered.
         */
        private val flavors = listOfNotNull(html?.let { DataFlavor.fragmentHtmlFlavor }, DataFlavor.stringFlavor)

        override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.toTypedArray()
        override fun isDataFlavorSupported(flavor: DataFlavor?) = flavor in flavors

        @Throws(UnsupportedFlavorException::class)
        override fun getTransferData(flavor: DataFlavor?): Any = when (flavor) {
            // Unreachable through the advertised flavours when html is null, but a caller asking
            // anyway gets the standard unsupported-flavour error instead of a null payload.
            DataFlavor.fragmentHtmlFlavor -> html ?: throw UnsupportedFlavorException(flavor)
            DataFlavor.stringFlavor -> plain
            else -> throw UnsupportedFlavorException(flavor)
        }
    }
}
