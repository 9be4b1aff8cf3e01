package com.bradania.desktop.reader

/**
 * Desborde de la toolbar por ancho disponible: las herramientas que no caben pasan al menú "…".
 */
object ToolbarFit {
    private const val BUTTON = 36f
    private const val SPACING = 2f

    fun width(item: ToolbarItem): Float = when (item) {
        ToolbarItem.ZOOM -> 132f
        ToolbarItem.PAGE -> 92f
        else -> BUTTON
    }

    /**
     * Parte [tools] (orden de presentación) en las que caben en [available] dp y las que desbordan
     * al menú. Conserva el orden. Si todo cabe, la segunda lista va vacía.
     */
    fun split(tools: List<ToolbarItem>, available: Float): Pair<List<ToolbarItem>, List<ToolbarItem>> {
        // Every item counts its spacing, including the last one.
        val total = tools.sumOf { (width(it) + SPACING).toDouble() }.toFloat()
        // When everything fits, no room is reserved for the "…" button.
        if (total <= available) return tools to emptyList()
        val reserve = BUTTON + 2   // reserva del botón "…" del propio overflow
        val shown = ArrayList<ToolbarItem>()
        var used = reserve
        for (item in tools) {
            val w = width(item) + SPACING
            // Stops at the first tool that doesn't fit, so the overflow is always a suffix of
            // tools and drop() matches it.
            if (used + w > available) break
            used += w
            shown.add(item)
        }
        return shown to tools.drop(shown.size)
    }
}
