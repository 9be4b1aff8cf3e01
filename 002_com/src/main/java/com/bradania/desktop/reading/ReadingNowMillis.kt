package com.bradania.desktop.reading

/**
 * Az aktuális idő milliszekundumban.
 */
private object ReadingNowMillis : () -> Long {
    /**
     * Wall-clock time, so a system clock change can move it backwards.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
