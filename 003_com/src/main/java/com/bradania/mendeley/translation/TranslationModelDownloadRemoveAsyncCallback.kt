package com.bradania.mendeley.translation

/** Removes the downloaded model and reports to [onDone] whether the removal succeeded. */
internal suspend fun TranslationModelDownload.removeAsyncCallback(onDone: (Boolean) -> Unit) {
    // Suspends until remove() returns, then calls onDone in the caller's coroutine context.
    onDone(remove())
}
