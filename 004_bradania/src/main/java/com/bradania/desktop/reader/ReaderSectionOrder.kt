package com.bradania.desktop.reader

import com.bradania.zotero.reader.SectionOrderRules

/**
 * The order of the reader's sections around the main one, built on the
 * shared [SectionOrderRules].
 */
object ReaderSectionOrder : SectionOrderRules<ReaderSection>(
    main = ReaderSection.MAIN,
    id = ReaderSection::id,
    fromId = { id -> ReaderSection.entries.firstOrNull { it.id == id } },
) {
    // Fallback order for decoding and the reference for which sections must appear; MAIN is the
    // anchor.
    val DEFAULT: List<ReaderSection> = listOf(ReaderSection.MAIN, ReaderSection.FIGURE, ReaderSection.SIDEBAR)

    // A null or undecodable value falls back to DEFAULT.
    fun decode(raw: String?): List<ReaderSection> = decode(raw, DEFAULT)

    /** Drops duplicates and adds the sections missing from [DEFAULT]. */
    fun normalize(order: List<ReaderSection>): List<ReaderSection> =
        withMissing(order.distinct(), DEFAULT)

    /**
     * Moves [moved] to its index among the sections in [shownNow]; the order
     * stays unchanged when [moved] is not shown.
     */
    fun drop(
        order: List<ReaderSection>,
        shownNow: List<ReaderSection>,
        moved: ReaderSection,
    ): List<ReaderSection> {
        // Index counts only shown sections, so hidden ones do not shift the drop position.
        val target = shownNow.indexOf(moved)
        if (target < 0) return order
        // The shown set tells the move which neighbours count when placing the section.
        return moving(order, moved, target, shownNow.toSet())
    }

    // True when the section sits before MAIN; MAIN itself is the anchor.
    fun beforeMain(order: List<ReaderSection>, section: ReaderSection) =
        side(order, section) == Side.LEADING

    fun toOtherSide(order: List<ReaderSection>, section: ReaderSection) =
        movedToEdge(order, section, leading = !beforeMain(order, section))

    // Right-to-left layout flips leading to the right, so the answer inverts when rtl is true.
    fun onTheLeft(
        order: List<ReaderSection>,
        section: ReaderSection,
        rtl: Boolean,
    ) = beforeMain(order, section) != rtl
}
