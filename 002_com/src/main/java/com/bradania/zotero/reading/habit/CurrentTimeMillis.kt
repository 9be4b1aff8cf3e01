/*
 * Exposes the system wall clock, in epoch milliseconds, as a plain no-argument function value.
 */
package com.bradania.zotero.reading.habit

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
