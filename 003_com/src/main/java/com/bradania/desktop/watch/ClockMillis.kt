package com.bradania.desktop.watch

/** Reads the wall clock on every call. */
object ClockMillis : () -> Long {
    /**
     * Wall-clock time can jump backwards or forwards, so differences between two readings may be
     * negative.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
