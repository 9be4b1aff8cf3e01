package com.bradania.desktop

import androidx.compose.runtime.withFrameNanos
import com.bradania.mendeley.observability.Analytics

/**
 * After the next frame, reports the time elapsed since the process started as the
 * cold-start duration, if the start time is known.
 */
suspend fun reportColdStart() {
    // Suspending until a frame is produced makes the reading cover the first rendered frame, not
    // just process setup.
    withFrameNanos { }
    // If the platform cannot report a start instant, nothing is reported.
    ProcessHandle.current().info().startInstant().orElse(null)?.toEpochMilli()
        ?.let { Analytics.coldStart(System.currentTimeMillis() - it) }
}
