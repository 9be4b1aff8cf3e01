package com.bradania.desktop.ui

// Default per-item value for the handwriting section's list items: always null.
object HandwritingSectionDefaultKey : (Any?) -> Void? {
    /**
     * Every item maps to null, whatever it is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
