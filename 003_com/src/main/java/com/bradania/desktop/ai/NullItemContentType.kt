package com.bradania.desktop.ai

/**
 * Content-type function that ignores its argument and always returns null.
 */
private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
