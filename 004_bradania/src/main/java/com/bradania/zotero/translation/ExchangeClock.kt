/*
 * Returns the current wall-clock time in milliseconds when invoked as a function.
 */
package com.bradania.zotero.translation

private object ExchangeClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
