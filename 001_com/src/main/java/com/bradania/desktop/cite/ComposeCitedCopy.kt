package com.bradania.desktop.cite

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.cite.styles.CitationFormatSource
import com.bradania.mendeley.cite.styles.CitationQuote
import com.bradania.mendeley.cite.styles.CitationStyle
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.FormattedReference
import com.bradania.mendeley.export.CopyFormat

/**
 * The assembly of a cited copy, as used by [CopyWithCitation.compose]. LaTeX output carries the
 * passage's page parts and a citation key; every other format quotes the passage together with
 * its formatted reference in [style].
 */
internal suspend fun composeCitedCopy(
    request: (OpenPaper) -> CiteRequest,
    paper: OpenPaper,
    target: CopyFormat,
    passage: QuotedPassage,
    blankKey: (OpenPaper) -> String?,
    warmStyleSource: () -> CitationFormatSource,
    style: CitationStyle,
): CopyWithCitation.Composed {
    // The request is built once, before the branch, so the LaTeX link and the formatted reference
    // lookup both use the same request and its result key.
    val asked = request(paper)
    if (target == CopyFormat.LATEX) {
        // No `style` on this path.
        return CopyWithCitation.Composed(
            parts = passage.withPageParts,
            cited = true,
            link = CopyWithCitation.linkOf(passage, paper, asked),
            key = blankKey(paper),
        )
    }
    // The style source is only warmed on the non-LaTeX path, so LaTeX copies never pay for loading
    // it.
    val source = warmStyleSource()
    // A request with no entry under its result key yields null, and the quote is still composed
    // with a null reference.
    val entry: FormattedReference? = source.references(listOf(asked), style)[asked.resultKey]
    return CopyWithCitation.Composed(
        parts = CitationQuote.composeParts(passage.text, passage.locator, entry, style),
        cited = true,
        link = CopyWithCitation.linkOf(passage, paper, asked),
    )
}
