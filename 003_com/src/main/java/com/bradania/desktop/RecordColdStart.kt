package com.bradania.desktop

import androidx.compose.runtime.withFrameNanos

import com.bradania.mendeley.observability.Analytics

/** Records the time from process start to the first frame. */
suspend fun recordColdStart() {
    // Resolves on the first frame, so it tracks real startup.
    withFrameNanos { }
    // Null when the platform cannot report the process start instant.
    val launchedAt = ProcessHandle.current().info().startInstant().map { it.toEpochMilli() }.orElse(null)
    // Skipped rather than recorded as zero when the start time is unknown.
    if (launchedAt != null) Analytics.coldStart(System.currentTimeMillis() - launchedAt)
}
