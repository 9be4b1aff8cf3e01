package com.bradania.mendeley.ai

import kotlinx.coroutines.delay

/** Sleeps inside a cancellable coroutine; used by [OwnKeyClient] between attempts. */
internal suspend fun delayFor(millis: Long) = delay(millis)
