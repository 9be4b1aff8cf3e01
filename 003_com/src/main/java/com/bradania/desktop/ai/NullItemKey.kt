package com.bradania.desktop.ai

/**
 * Key function that ignores its argument and always returns null.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
