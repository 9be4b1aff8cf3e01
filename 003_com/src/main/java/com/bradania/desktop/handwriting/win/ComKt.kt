@file:JvmName("ComKt")

package com.bradania.desktop.handwriting.win

/** Throw on a failed HRESULT; returns it otherwise, so calls can be wrapped in place. */
fun Int.orThrow(what: String): Int {
    // A failed HRESULT is turned into an exception here, so a caller that gets a value back has a
    // success code.
    if (Com.failed(this)) throw ComException(this, what)
    return this
}

/** [Int.orThrow] in call form, for a bare HRESULT. */
@JvmName("orThrowHr")
fun orThrow(hr: Int, what: String): Int = hr.orThrow(what)
