package com.bradania.zotero.pdf

/** Orders glyphs by their index. */
class GlyphIndexOrder : Comparator<HiddenTextAudit.Glyph> {
    /**
     * Equal indices compare as equal, so stable sorts keep their input order.
     */
    override fun compare(a: HiddenTextAudit.Glyph, b: HiddenTextAudit.Glyph) =
        a.index.compareTo(b.index)
}
