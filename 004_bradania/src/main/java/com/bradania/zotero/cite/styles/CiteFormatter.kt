/*
 * Turns a citation item into bibliography entries and in-text citations by dispatching on the
 * style to per-style modules. Author-date styles build their in-text form from the item, while
 * IEEE, Vancouver and Nature use only a number the caller supplies. The locator overload first
 * builds the plain citation and then hands it to CiteLocatorRule, so the locator is fitted into
 * finished text. numbered() adds the reference-list marker separately, so callers format an entry
 * first and number it afterwards.
 */
package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteItem
import com.bradania.mendeley.cite.styles.CiteLocator
import com.bradania.mendeley.cite.styles.CiteStyleAPA
import com.bradania.mendeley.cite.styles.CiteStyleChicago
import com.bradania.mendeley.cite.styles.CiteStyleGBT7714
import com.bradania.mendeley.cite.styles.CiteStyleHarvard
import com.bradania.mendeley.cite.styles.CiteStyleIEEE
import com.bradania.mendeley.cite.styles.CiteStyleMLA
import com.bradania.mendeley.cite.styles.CiteStyleNature
import com.bradania.mendeley.cite.styles.CiteStyleVancouver
import com.bradania.mendeley.cite.styles.StyledText

/**
 * Public entry point. Dispatches by [CitationStyle] to the per-style modules, and applies
 * the locator rule to the in-text citation.
 */
object CiteFormatter {

    /** A bibliography entry for [item] in [style]. */
    fun bibliography(item: CiteItem, style: CitationStyle): StyledText = when (style) {
        // This `when` has no else branch, so a new style fails to compile until it is handled
        // here.
        CitationStyle.APA -> CiteStyleAPA.bibliography(item)
        CitationStyle.CHICAGO_AUTHOR_DATE -> CiteStyleChicago.bibliography(item)
        CitationStyle.HARVARD -> CiteStyleHarvard.bibliography(item)
        CitationStyle.MLA -> CiteStyleMLA.bibliography(item)
        CitationStyle.IEEE -> CiteStyleIEEE.bibliography(item)
        CitationStyle.VANCOUVER -> CiteStyleVancouver.bibliography(item)
        CitationStyle.NATURE -> CiteStyleNature.bibliography(item)
        CitationStyle.GBT7714 -> CiteStyleGBT7714.bibliography(item)
    }

    /** An in-text citation for [item] in [style]; numbered styles use [number]. */
    fun citation(item: CiteItem, style: CitationStyle, number: Int = 1): StyledText = when (style) {
        // The number argument has no effect for the author-date styles; their in-text form comes
        // from the item's own data.
        CitationStyle.APA -> CiteStyleAPA.citation(item)
        CitationStyle.CHICAGO_AUTHOR_DATE -> CiteStyleChicago.citation(item)
        CitationStyle.HARVARD -> CiteStyleHarvard.citation(item)
        CitationStyle.MLA -> CiteStyleMLA.citation(item)
        // Numbered styles ignore item; the in-text form is only the supplied number.
        CitationStyle.IEEE, CitationStyle.VANCOUVER, CitationStyle.NATURE -> numberCitation(number, style)
        // GBT7714 takes its in-text form from its own module rather than from the number.
        CitationStyle.GBT7714 -> CiteStyleGBT7714.citation(item)
    }

    /** An in-text citation for [item] in [style] with optional [locator]. */
    fun citation(item: CiteItem, style: CitationStyle, number: Int = 1, locator: CiteLocator?): StyledText =
        CiteLocatorRule.apply(locator, citation(item, style, number), style)

    /** A numeric in-text citation (IEEE `[1]`, Vancouver `(1)`, Nature superscript). */
    fun numberCitation(number: Int, style: CitationStyle): StyledText = when (style) {
        // With 3, IEEE gives "[3]", Vancouver gives "(3)" and Nature gives a superscript "3".
        CitationStyle.IEEE -> StyledText("[$number]")
        CitationStyle.VANCOUVER -> StyledText("($number)")
        // Only Nature sets the superscript flag. Any non-numbered style passed here falls to the
        // else branch and gets the bare number, with no brackets or parentheses.
        CitationStyle.NATURE -> StyledText(number.toString(), superscript = true)
        else -> StyledText(number.toString())
    }

    /** A grouped numeric citation. */
    fun numberCitation(numbers: List<Int>, style: CitationStyle): StyledText = when (style) {
        // Numbers keep the caller's order and are not sorted or merged into ranges. [1, 2, 5]
        // gives "[1], [2], [5]" for IEEE, "(1,2,5)" for Vancouver and a superscript "1,2,5" for
        // Nature.
        CitationStyle.IEEE -> StyledText(numbers.joinToString(", ") { "[$it]" })
        CitationStyle.VANCOUVER -> StyledText("(" + numbers.joinToString(",") + ")")
        // Vancouver and Nature join with no space, while IEEE and the fallback use ", ". An empty
        // list gives "" for IEEE and Nature but "()" for Vancouver.
        CitationStyle.NATURE -> StyledText(numbers.joinToString(","), superscript = true)
        else -> StyledText(numbers.joinToString(", "))
    }

    /**
     * The numbered-style reference-list entry: numbered styles carry a leading `[n] ` / `n. `
     * marker before the formatted reference; other styles return [entry] unchanged.
     */
    fun numbered(entry: StyledText, number: Int, style: CitationStyle): StyledText = when (style) {
        // The markers match the in-text forms. GBT7714 falls to else, so its entries get no marker
        // here.
        CitationStyle.IEEE -> StyledText("[$number] ") + entry                  // [1] Author, …
        // The marker is joined in front of the entry with +. With 4, Vancouver and Nature both
        // give "4. " before the reference.
        CitationStyle.VANCOUVER, CitationStyle.NATURE -> StyledText("$number. ") + entry // 1. Author, …
        else -> entry                                                           // all others unnumbered
    }
}
