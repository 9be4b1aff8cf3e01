package com.bradania.zotero.observability

import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideCheck

/**
 * What a check verdict said, as a fixed wire label.
 *
 * `cannot_tell` is its own outcome and is not collapsed into another.
 */
enum class GuideOutcome(val wire: String) {
    PARAGRAPH("paragraph"),
    SECTION("section"),
    SECTION_CARD_ELSEWHERE("section_card_elsewhere"),
    CARD_ELSEWHERE("card_elsewhere"),
    USUALLY_ELSEWHERE("usually_elsewhere"),
    CANNOT_TELL("cannot_tell"),
    ;

    companion object {
        /**
         * The when is exhaustive over the verdict kinds, so a new verdict type fails to compile
         * here until it gets a label. A Here verdict splits by level: PARAGRAPH maps to PARAGRAPH
         * and every other level to SECTION.
         */
        fun of(verdict: ReadingGuideCheck.Verdict): GuideOutcome = when (verdict) {
            is ReadingGuideCheck.Verdict.Here ->
                if (verdict.level == ReadingGuide.CheckLevel.PARAGRAPH) PARAGRAPH else SECTION
            is ReadingGuideCheck.Verdict.SectionRightCardElsewhere -> SECTION_CARD_ELSEWHERE
            is ReadingGuideCheck.Verdict.CardElsewhere -> CARD_ELSEWHERE
            is ReadingGuideCheck.Verdict.UsuallyIn -> USUALLY_ELSEWHERE
            // Matched by identity, as it is a single object, and kept as its own label rather than
            // folded into a nearby outcome.
            ReadingGuideCheck.Verdict.CannotTell -> CANNOT_TELL
        }
    }
}
