package com.bradania.desktop

import androidx.compose.runtime.withFrameNanos
import com.bradania.zotero.observability.Analytics
import java.lang.ProcessHandle

/**
 * Reports the cold start once after the first frame: ms from process start
 * to first draw.
 */
internal suspend fun recordColdStart() {
    withFrameNanos {} // Waits for the first frame.
    // For a process started at 1,000 ms and drawn at 1,850 ms, 850 ms is reported.
    val processStartMs = ProcessHandle.current().info()
        .startInstant()
        .map { it.toEpochMilli() }
        .orElse(null)
    // The process start time may be unavailable.
    if (processStartMs != null) Analytics.coldStart(System.currentTimeMillis() - processStartMs)
}
