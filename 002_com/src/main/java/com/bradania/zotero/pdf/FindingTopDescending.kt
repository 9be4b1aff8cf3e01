package com.bradania.zotero.pdf

/** Orders findings by the top of their first box, highest first; no box counts as 0. */
class FindingTopDescending : Comparator<HiddenTextAudit.Finding> {
    /**
     * Swapping the arguments gives descending order; a finding without boxes sorts as if its top
     * were 0.
     */
    override fun compare(a: HiddenTextAudit.Finding, b: HiddenTextAudit.Finding) =
        (b.rects.firstOrNull()?.top ?: 0f).compareTo(a.rects.firstOrNull()?.top ?: 0f)
}
