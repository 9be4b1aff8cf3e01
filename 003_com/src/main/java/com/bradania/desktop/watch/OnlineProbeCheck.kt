/*
 * Wraps an online probe so callers can hold it as a plain function value.
 */
package com.bradania.desktop.watch

import com.bradania.desktop.reader.SyncRetryScheduler

/** [SyncRetryScheduler.OnlineProbe]'s `isOnline(): Boolean` as a `() -> Boolean`. */
internal class OnlineProbeCheck(private val probe: SyncRetryScheduler.OnlineProbe) : () -> Boolean {
    /**
     * Nothing is cached, so each call asks the probe again.
     */
    override fun invoke(): Boolean = probe.isOnline()
}
