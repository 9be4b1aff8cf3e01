/*
 * A stateless function that ignores its argument and always returns null.
 */
package com.bradania.desktop.reader

object AnnotationRowsNullItem : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
