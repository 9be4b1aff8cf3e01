package com.bradania.zotero.reading

import java.util.HashSet
import kotlin.math.abs

/**
 * A judged publisher family, emitted on the wire. The facts a template implies are [rules].
 * A document whose top score is shared by several families is judged [UNKNOWN], never a
 * priority-ordered winner.
 */
enum class PublisherTemplate(val wire: String) {
    ACS("acs"),
    MDPI("mdpi"),
    ELSEVIER("elsevier"),
    SPRINGER("springer"),
    WILEY("wiley"),
    OXFORD("oxford"),
    IEEE("ieee"),
    PLOS("plos"),

    /** LaTeX via the arXiv pipeline. */
    ARXIV_LATEX("arxivLatex"),

    /** LaTeX that declares no arXiv origin. */
    LATEX("latex"),

    /** Word-like (Office / PDFMaker / Calibri-family fonts). */
    WORD("word"),

    UNKNOWN("unknown");

    /** The rules this template implies. */
    val rules: TemplateRules
        get() = when (this) {
            ACS, WILEY, OXFORD -> TemplateRules(subsetMayRepairCore = true, subsetCoreIsQuarantined = false)
            MDPI, PLOS -> TemplateRules(subsetMayRepairCore = false, subsetCoreIsQuarantined = true)
            ELSEVIER, SPRINGER, IEEE, ARXIV_LATEX, LATEX, WORD ->
                TemplateRules(subsetMayRepairCore = false, subsetCoreIsQuarantined = false)
            // Nothing identified: every rule applies.
            UNKNOWN -> TemplateRules.EVERY_RULE
        }

    companion object {
        /**
         * Singular typed identification: accumulate scored evidence for each family and mint a
         * template only when one family alone holds the top score. A heterogeneous document is
         * honestly [UNKNOWN].
         */
        fun identify(
            facts: ProfileFacts,
            families: List<String>,
            markerLines: List<String>,
            stampLines: List<String>,
        ): PublisherTemplate {
            fun marker(vararg needles: String) = markerLines.any { line -> needles.any { line.contains(it) } }
            fun stamp(needle: String) = stampLines.any { it.contains(needle) }
            // Families are lowercased and matched whole, so the face needles must be lowercase
            // exact names, not substrings.
            val loweredFamilies = families.mapTo(HashSet(families.size)) { it.lowercase() }
            fun face(vararg needles: String) = needles.any(loweredFamilies::contains)
            // A null producer or creator becomes empty and matches no product needle.
            val producer = facts.producer.orEmpty().lowercase()
            val creator = facts.creator.orEmpty().lowercase()
            fun product(vararg needles: String) = needles.any { needle ->
                producer.contains(needle) || creator.contains(needle)
            }
            // Weight ladder: strong marks carry a template; weak face and geometry hints only add
            // to the score.
            val strong = 2
            val weak = 1

            val texPipeline = product("pdftex", "latex", "xetex", "luatex", "dvips", "tex2pdf", "arxiv genpdf")
            val officePipeline = product("word", "microsoft", "pdfmaker", "pscript5", "aspose")
            // ACS toolchain: Arbortext Publishing Engine as creator together with PDFlib as producer.
            val arbortextToolchain = creator.contains("arbortext publishing engine") && producer.contains("pdflib")
            val scores = mutableMapOf<PublisherTemplate, Int>()
            // Scores accumulate, so a family hit by several signals sums them. ACS with a marker
            // and Arbortext gives 4.
            fun PublisherTemplate.add(score: Int) = scores.merge(this, score) { old, new -> old + new }

            if (arbortextToolchain) ACS.add(strong)
            if (face("arnopro") && face("myriadpro")) ACS.add(weak)
            if (marker("pubs.acs.org", "american chemical society", "10.1021/") || stamp("pubs.acs.org")) ACS.add(strong)
            if (marker("mdpi", "10.3390/")) MDPI.add(strong)
            if (marker("academic editor") && marker("citation:")) MDPI.add(strong)
            if (face("urwpalladiol", "palatinolinotype") && texPipeline) MDPI.add(weak)
            if (marker("elsevier", "sciencedirect", "10.1016/") || product("elsevier")) ELSEVIER.add(strong)
            if (marker("springer", "10.1007/") || product("springer")) SPRINGER.add(strong)
            // The page must be within 2 points of 439 by 666 on both axes. A 440 by 667 page
            // qualifies.
            if (abs(facts.pageWidth - 439f) <= 2f && abs(facts.pageHeight - 666f) <= 2f) SPRINGER.add(weak)
            if (marker("wiley", "10.1002/")) WILEY.add(strong)
            if (face("stixtwotext") && face("arialroundedmtbold")) WILEY.add(strong)
            if (marker("oxford university press", "academic.oup.com", "10.1093/")) OXFORD.add(strong)
            if (marker("10.1109/") || product("ieee") || markerLines.any { it.contains("ieee") &&
                    (it.contains("transactions") || it.contains("journal") || it.contains("proceedings") || it.contains("©")) }) {
                IEEE.add(strong)
            }
            if (marker("plos", "10.1371/")) PLOS.add(strong)
            if (creator.contains("arbortext layout developer")) PLOS.add(weak)
            // Any TeX producer scores LATEX 2 and ARXIV_LATEX 1. An arXiv stamp or marker then
            // lifts ARXIV_LATEX to 3, beating LATEX. Without one, LATEX wins 2 to 1.
            if (texPipeline) {
                LATEX.add(strong)
                ARXIV_LATEX.add(weak)
            }
            if (stamp("arxiv:") || marker("arxiv:")) ARXIV_LATEX.add(strong)
            if (officePipeline) WORD.add(strong)
            // Office-family faces count only outside a TeX pipeline, so a LaTeX document using
            // Calibri does not also score WORD.
            if (!texPipeline && face("calibri", "cambria", "cambriamath", "dengxian")) WORD.add(weak)

            // With no signal at all the map is empty and the result is UNKNOWN.
            val best = scores.values.maxOrNull() ?: return UNKNOWN
            // Without a score of strong weight, no template is identified.
            if (best < strong) return UNKNOWN
            val leaders = scores.filterValues { it == best }
            // A tie at the top score yields UNKNOWN rather than a priority pick. For example,
            // Elsevier and Springer DOIs both present give 2 and 2.
            return leaders.keys.singleOrNull() ?: UNKNOWN
        }
    }
}
