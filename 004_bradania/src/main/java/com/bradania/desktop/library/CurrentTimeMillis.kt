package com.bradania.desktop.library

/** `now` supplier backed by [System.currentTimeMillis]. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so values can jump if the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
