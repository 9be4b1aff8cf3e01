package com.bradania.desktop.reader

/**
 * The customisable annotation toolbar, as pure data.
 *
 * Two independent decisions sit here: the **order** every tool may take, and
 * which of those are **enabled**. Keeping them apart is what lets a user reorder
 * a tool that is currently hidden, so it comes back in the right place when they
 * re-enable it.
 *
 * Nothing in this file touches the UI: it is round-tripped as strings by
 * [encodeOrder] / [encodeEnabled] / [encodeKnown] / [decode].
 */
data class ToolbarLayout(
    /** Every selection tool and action, in the order it should appear. */
    val order: List<ToolbarItem>,
    /** The subset of [order] that is actually shown. */
    val enabled: Set<ToolbarItem>,
) {
    /** The enabled tools, in display order. */
    val visible: List<ToolbarItem> get() = order.filter { it in enabled }

    /** A copy with [item] moved by [delta] slots, clamped to the list. */
    fun moved(item: ToolbarItem, delta: Int): ToolbarLayout {
        val index = order.indexOf(item)
        // An item absent from the order is left alone rather than added.
        if (index < 0) return this
        // Clamping means a move past either end stops at the first or last slot, e.g. index 1 with
        // delta -5 lands at 0.
        val target = (index + delta).coerceIn(0, order.lastIndex)
        if (target == index) return this
        val reordered = order.toMutableList().apply {
            // Removing first keeps target valid: it was clamped against the full list, and
            // reinserting restores the same size.
            removeAt(index)
            add(target, item)
        }
        return copy(order = reordered)
    }

    /** A copy with [item] shown or hidden. Its position is kept either way. */
    fun toggled(item: ToolbarItem): ToolbarLayout = copy(
        enabled = if (item in enabled) enabled - item else enabled + item,
    )

    /**
     * Comma-joined names; decode trims each one and ignores names it does not know.
     */
    fun encodeOrder(): String = order.joinToString(",") { it.name }

    fun encodeEnabled(): String = enabled.joinToString(",") { it.name }

    /** Every item this build knows, in declaration order. */
    fun encodeKnown(): String = ToolbarItem.entries.joinToString(",") { it.name }

    companion object {
        /** The factory default: everything on, in [ToolbarItem.entries] order. */
        val factory: ToolbarLayout =
            ToolbarLayout(ToolbarItem.entries, ToolbarItem.entries.toSet())

        /**
         * A layout whose order starts with [preset]'s — then the rest, appended
         * in factory order, so no tool is left out of the order.
         */
        fun fromPreset(preset: ToolbarPreset, enabled: Set<ToolbarItem>): ToolbarLayout =
            ToolbarLayout(completed(preset.leading), enabled)

        /** [head] (duplicates dropped), then every remaining item, factory order. */
        fun completed(head: List<ToolbarItem>): List<ToolbarItem> =
            head.distinct() + ToolbarItem.entries.filterNot { it in head }

        /**
         * Rebuild a layout from its stored strings.
         *
         * A null or empty order degrades to the factory order, and a null
         * enabled list to everything enabled, instead of an empty bar.
         */
        fun decode(order: String?, enabled: String?, known: String? = null): ToolbarLayout {
            val storedOrder = parse(order)
            val storedEnabled = parse(enabled)
            // Without a `known` field, every item mentioned anywhere counts as
            // seen, so shrinking the stored list never *enables* anything.
            val seen = parse(known)?.toSet()
                ?: ((storedOrder.orEmpty() + storedEnabled.orEmpty()).toSet())
            // An empty stored order counts as absent, so the bar never comes back with no tools in
            // it.
            val resolvedOrder = if (storedOrder.isNullOrEmpty()) ToolbarItem.entries
            else completed(storedOrder)
            // A stored but empty enabled list is honoured as everything hidden; only a missing one
            // enables all.
            val resolvedEnabled = when (storedEnabled) {
                null -> ToolbarItem.entries.toSet()
                // A tool that was never seen before enables itself.
                else -> storedEnabled.toSet() + (ToolbarItem.entries.toSet() - seen)
            }
            return ToolbarLayout(resolvedOrder, resolvedEnabled)
        }

        /**
         * Unknown names are dropped silently, so a list written by a build with other tools still
         * decodes; null stays null so callers can tell "not stored" from "stored empty".
         */
        private fun parse(names: String?): List<ToolbarItem>? =
            names?.split(',')?.mapNotNull { name ->
                ToolbarItem.entries.firstOrNull { it.name == name.trim() }
            }
    }
}
