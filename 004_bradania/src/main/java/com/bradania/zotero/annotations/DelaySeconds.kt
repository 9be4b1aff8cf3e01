/*
 * Suspends for a fractional number of seconds, truncated to whole milliseconds (1.5 gives 1500).
 */
package com.bradania.zotero.annotations

import kotlinx.coroutines.delay

internal suspend fun delaySeconds(seconds: Double) = delay((seconds * 1000).toLong())
