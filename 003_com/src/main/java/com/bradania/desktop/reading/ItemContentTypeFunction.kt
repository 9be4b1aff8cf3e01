package com.bradania.desktop.reading

/** Items carry no content type. */
private class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Still looks up the item, so an index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
