package com.bradania.desktop.library

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

internal suspend fun CoroutineScope.timedListing(
    library: DesktopLibrary,
    inputs: ListInputs,
    lastWorkMillis: Ref.LongRef,
): Listing {
    val job = coroutineContext.job
    val started = System.nanoTime()
    // The check lets the listing stop early once this coroutine's job is cancelled.
    val listing = library.listingFor(inputs) { job.ensureActive() }
    // Remember how long the work took so the next query change can be paced.
    lastWorkMillis.element = (System.nanoTime() - started) / 1_000_000
    return listing
}
