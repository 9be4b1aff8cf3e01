package com.bradania.desktop.ui

/** Default content type for lazy items: none. */
internal object NoContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
