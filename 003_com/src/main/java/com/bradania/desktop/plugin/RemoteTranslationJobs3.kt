package com.bradania.desktop.plugin

/** The system wall clock. */
internal object SystemClock : Clock {
    /**
     * Milliseconds since the epoch; this can jump if the system clock is changed.
     */
    override fun invoke() = System.currentTimeMillis()
}
