/*
 * A suspending no-argument function value whose every call returns null at once, without
 * suspending.
 */
package com.bradania.zotero.reading.habit

internal object NullBooleanSuspend : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = null
}
