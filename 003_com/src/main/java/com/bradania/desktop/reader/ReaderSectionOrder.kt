package com.bradania.desktop.reader

import com.bradania.mendeley.reader.SectionOrderRules

/** Section-order mechanics for the reader, layered on [SectionOrderRules]. */
object ReaderSectionOrder : SectionOrderRules<ReaderSection>(
    main = ReaderSection.MAIN,
    id = { it.id },
    fromId = { id -> ReaderSection.entries.firstOrNull { it.id == id } },
) {
    val DEFAULT = listOf(ReaderSection.MAIN, ReaderSection.FIGURE, ReaderSection.SIDEBAR)

    fun decode(raw: String?): List<ReaderSection> = decode(raw, DEFAULT)

    /** Distinct, with anything missing appended in [DEFAULT] order. */
    fun normalize(order: List<ReaderSection>): List<ReaderSection> =
        withMissing(order.distinct(), DEFAULT)

    /**
     * Moves [moved] to its index among the on-screen [shownNow]; returns [order] unchanged
     * if [moved] is not shown.
     */
    fun drop(order: List<ReaderSection>, shownNow: List<ReaderSection>, moved: ReaderSection): List<ReaderSection> {
        // The target index counts only on-screen sections, so hidden ones in order never shift
        // where moved lands.
        val at = shownNow.indexOf(moved)
        if (at < 0) return order
        return moving(order, moved, at, shownNow.toSet())
    }

    // Leading means earlier than Main in list order, which is the right-hand side under RTL.
    fun beforeMain(order: List<ReaderSection>, section: ReaderSection): Boolean =
        side(order, section) == SectionOrderRules.Side.LEADING

    // This always flips the side: a leading section goes to the trailing edge, and a trailing one
    // to the leading edge.
    fun toOtherSide(order: List<ReaderSection>, section: ReaderSection): List<ReaderSection> =
        movedToEdge(order, section, leading = !beforeMain(order, section))

    /** `true` if [section] is laid out left of Main, given the layout direction [rtl]. */
    fun onTheLeft(order: List<ReaderSection>, section: ReaderSection, rtl: Boolean): Boolean =
        beforeMain(order, section) != rtl
}
