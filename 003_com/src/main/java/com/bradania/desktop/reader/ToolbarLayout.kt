package com.bradania.desktop.reader

import com.bradania.desktop.platform.DeviceRole

/**
 * The ordered list of toolbar items together with which of them are enabled.
 *
 * `order` is the full sequence of items; `enabled` filters visibility — a disabled item stays in
 * the saved order so re-enabling restores its slot.
 */
data class ToolbarLayout(
    val order: List<ToolbarItem>,
    val enabled: Set<ToolbarItem>,
) {
    /** The enabled items in the saved order — exactly what the bar lays out. */
    val visible: List<ToolbarItem> get() = order.filter { it in enabled }

    /** The items switched off, in the saved order. */
    val overflow: List<ToolbarItem> get() = order.filterNot { it in enabled }

    /**
     * [item] moved by [delta] slots (negative = earlier), clamped to the order's bounds. Returns
     * this layout unchanged when the item is absent or already at the clamped position.
     */
    fun moved(item: ToolbarItem, delta: Int): ToolbarLayout {
        val from = order.indexOf(item)
        if (from < 0) return this
        // A delta past either end lands on the first or last slot, so moving the first item by -3
        // leaves it at index 0 and returns this.
        val to = (from + delta).coerceIn(0, order.lastIndex)
        if (to == from) return this
        val next = order.toMutableList().apply {
            // Removal first shifts later items down one, so the target index already refers to the
            // shortened list; moving index 1 by +2 puts the item at index 3.
            removeAt(from)
            add(to, item)
        }
        return copy(order = next)
    }

    /** [item] flipped in or out of the enabled set, leaving the order untouched. */
    fun toggled(item: ToolbarItem): ToolbarLayout =
        copy(enabled = if (item in enabled) enabled - item else enabled + item)

    /** CSV of [order] item names for the pref store. */
    fun encodeOrder(): String = order.joinToString(",") { it.name }

    /** CSV of [enabled] item names for the pref store. */
    fun encodeEnabled(): String = enabled.joinToString(",") { it.name }

    /** CSV of [ToolbarItem.entries] — the "which items exist" snapshot for reconciliation. */
    fun encodeKnown(): String = ToolbarItem.entries.joinToString(",") { it.name }

    companion object {
        // Default item orders per device role.
        internal val DESKTOP_ORDER = listOf(
            ToolbarItem.FIND, ToolbarItem.STICKY, ToolbarItem.AREA, ToolbarItem.MARKER,
            ToolbarItem.UNDO, ToolbarItem.REDO, ToolbarItem.ZOOM, ToolbarItem.PAGE,
            ToolbarItem.BOOKMARK, ToolbarItem.VISIBILITY, ToolbarItem.PEN, ToolbarItem.ERASER,
        )

        internal val MOBILE_ORDER = listOf(
            ToolbarItem.FIND, ToolbarItem.STICKY, ToolbarItem.AREA, ToolbarItem.MARKER,
            ToolbarItem.PEN, ToolbarItem.ERASER, ToolbarItem.ZOOM, ToolbarItem.PAGE,
            ToolbarItem.UNDO, ToolbarItem.REDO, ToolbarItem.BOOKMARK, ToolbarItem.VISIBILITY,
        )

        /** Every item in declaration order, all enabled. */
        val beforeRoles: ToolbarLayout = ToolbarLayout(
            order = ToolbarItem.entries,
            enabled = ToolbarItem.entries.toSet(),
        )

        /**
         * Every item starts enabled; only the order depends on the role.
         */
        fun factory(role: DeviceRole): ToolbarLayout =
            ToolbarLayout(order = order(role), enabled = ToolbarItem.entries.toSet())

        fun order(role: DeviceRole): List<ToolbarItem> {
            val seed = if (role == DeviceRole.DESKTOP) DESKTOP_ORDER else MOBILE_ORDER
            // Items missing from the role seed are appended in declaration order, so a newly added
            // ToolbarItem always gets a slot.
            return seed.distinct() + ToolbarItem.entries.filterNot { it in seed }
        }

        /**
         * Activate a curated preset: its items come first (in its declared order) and the
         * remaining items follow in role order.
         */
        fun fromPreset(preset: ToolbarPreset, enabled: Set<ToolbarItem>, role: DeviceRole): ToolbarLayout =
            ToolbarLayout(order = completed(preset.leading, role), enabled = enabled)

        /** [head] de-duplicated, then every item it omits in role-tail order. */
        fun completed(head: List<ToolbarItem>, role: DeviceRole): List<ToolbarItem> =
            head.distinct() + order(role).filterNot { it in head }

        /**
         * Restore the saved layout, tolerating any subset. Unknown names are dropped. When [known]
         * records the items that existed at save time, each known item absent from the order gets
         * a role-ordered tail slot, and items outside the snapshot are enabled in addition to the
         * stored enabled set. Without a snapshot the stored order and enabled items count as known.
         * An absent enabled pref enables everything.
         */
        fun decode(
            order: String?,
            enabled: String?,
            known: String? = null,
            role: DeviceRole,
        ): ToolbarLayout {
            val storedOrder = parse(order)
            val storedEnabled = parse(enabled)
            // Without a snapshot, any item named in either stored list counts as seen, so only
            // items named in neither are enabled as new.
            val seen = parse(known)?.toSet()
                ?: ((storedOrder.orEmpty() + storedEnabled.orEmpty()).toSet())
            // An empty or fully unknown stored order falls back to the role default rather than
            // producing a bar completed only from the tail.
            val resolvedOrder = storedOrder?.takeIf { it.isNotEmpty() }?.let { completed(it, role) } ?: this.order(role)
            // Items missing from the snapshot were added after the save, so they start enabled; an
            // item the user disabled stays disabled because it is in the snapshot.
            val resolvedEnabled = storedEnabled?.plus(ToolbarItem.entries.toSet() - seen)?.toSet()
                ?: ToolbarItem.entries.toSet()
            return ToolbarLayout(resolvedOrder, resolvedEnabled)
        }

        /**
         * Names are trimmed and unknown ones silently dropped; null input stays null so callers
         * can tell an absent pref from an empty one.
         */
        private fun parse(csv: String?): List<ToolbarItem>? =
            csv?.split(',')?.mapNotNull { name ->
                ToolbarItem.entries.firstOrNull { it.name == name.trim() }
            }
    }
}
