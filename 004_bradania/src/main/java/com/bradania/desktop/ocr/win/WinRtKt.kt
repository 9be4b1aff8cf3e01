/*
 * Throws WinRtException for negative HRESULTs; successes, including S_FALSE, are returned
 * unchanged for chaining.
 */
package com.bradania.desktop.ocr.win

fun Int.orThrow(what: String): Int {
    if (WinRt.failed(this)) throw WinRtException(this, what)
    return this
}
