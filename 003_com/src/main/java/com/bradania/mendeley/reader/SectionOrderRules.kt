package com.bradania.mendeley.reader

/**
 * The pure rules behind reader-section ordering, kept apart from the panel so
 * they can be tested without a device.
 *
 * The ordering is a single ordered list over every section, persisted as one string.
 *
 * [main] is the fixed anchor of the order. Sections placed *before* it are on the
 * leading side (left in LTR) and those placed *after* it on the trailing side.
 */
open class SectionOrderRules<S>(
    private val main: S,
    private val id: (S) -> String,
    private val fromId: (String) -> S?,
) {

    /**
     * Reads the persisted order: unknown ids are dropped, duplicates kept once, and
     * sections it misses are added by [withMissing]. Blank input, or input naming no
     * known section, yields [default].
     */
    fun decode(raw: String?, default: List<S>): List<S> {
        if (raw.isNullOrBlank()) return default
        val ids = raw.split(',')
            .mapNotNull { fromId(it.trim()) }
            .distinct()
        // Every id was unknown, so the stored value carries no usable order.
        if (ids.isEmpty()) return default
        return withMissing(ids, default)
    }

    /**
     * Ids must not contain commas, or decode would split them apart.
     */
    fun encode(order: List<S>): String = order.joinToString(",") { id(it) }

    /**
     * Inserts any section [order] misses right after the latest one [default] puts
     * before it, or at the start when there is none.
     */
    fun withMissing(order: List<S>, default: List<S>): List<S> {
        val out = order.toMutableList()
        for ((i, section) in default.withIndex()) {
            if (section in out) continue
            val predecessor = default.subList(0, i).lastOrNull { it in out }
            // With no earlier default section present, the missing one goes first; otherwise it
            // follows its nearest placed predecessor, so default [A, M, B] with order [M] gives
            // [A, M, B].
            out.add(if (predecessor == null) 0 else out.indexOf(predecessor) + 1, section)
        }
        return out
    }

    /**
     * Places [dragged] at [visibleIndex] among the other [shown] sections. Returns
     * [order] unchanged when no other section is shown.
     */
    fun moving(order: List<S>, dragged: S, visibleIndex: Int, shown: Set<S>): List<S> {
        val without = order.filter { it != dragged }
        val others = without.filter { it in shown }
        // Nothing else is shown to place it against, so any move would be invisible.
        if (others.isEmpty()) return order
        val result = without.toMutableList()
        if (visibleIndex <= 0) result.add(0, dragged)
        else if (visibleIndex >= others.size) result.add(dragged)
        else result.add(result.indexOf(others[visibleIndex]), dragged)
        return result
    }

    /**
     * Moves [section] to the other on-screen side of [main], taking [rtl] into account.
     * Returns null when [section] has no side.
     */
    fun screenMove(order: List<S>, section: S, rtl: Boolean): ScreenMove<S>? {
        val currentSide = side(order, section) ?: return null
        // LEADING is screen-left only in LTR, so the side flips under RTL.
        val onScreenLeft = (currentSide == Side.LEADING) != rtl
        val toScreenLeft = !onScreenLeft
        // Moving to screen-left means the leading edge in LTR and the trailing edge in RTL.
        val goToLeadingEdge = toScreenLeft != rtl
        return ScreenMove(toScreenLeft, movedToEdge(order, section, goToLeadingEdge))
    }

    /** Which side of [main] [section] sits on, in list order. */
    fun side(order: List<S>, section: S): Side? {
        if (section == main) return null
        val mainAt = order.indexOf(main)
        val at = order.indexOf(section)
        // A missing main or section gives no side, and screenMove then returns null.
        if (mainAt < 0 || at < 0) return null
        return if (at < mainAt) Side.LEADING else Side.TRAILING
    }

    /**
     * Moves [section] to the leading or trailing end of [order], and does nothing when
     * it already sits on that side of [main].
     */
    fun movedToEdge(order: List<S>, section: S, leading: Boolean): List<S> {
        if (section == main || section !in order) return order
        val wantSide = if (leading) Side.LEADING else Side.TRAILING
        if (side(order, section) == wantSide) return order
        val without = order.filter { it != section }
        // The section goes to the very end, past any others already on that side.
        return if (leading) listOf(section) + without else without + section
    }

    enum class Side { LEADING, TRAILING }

    data class ScreenMove<S>(val toScreenLeft: Boolean, val order: List<S>)
}
