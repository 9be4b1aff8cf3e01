package com.bradania.desktop.library

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun DesktopLibrary.keepListing(
    inputs: ListInputs,
    previous: Ref.ObjectRef<ListInputs>,
    lastWorkMillis: Ref.LongRef,
) {
    // No previous inputs (first run) counts as not superseding, so no delay.
    val querySupersedesActiveJob = previous.element?.let {
        inputs.onlyQueryChangedFrom(it)
    } ?: false
    previous.element = inputs
    val memorized = memo.get()
    // Identical inputs reuse the memorized listing and skip the pause and the work.
    if (memorized?.inputs == inputs) {
        listing = memorized
        return
    }
    // When only the query changed, wait up to the last work time (at most 120 ms)
    // before computing the new listing.
    if (querySupersedesActiveJob && lastWorkMillis.element > 0) {
        // Example: last work took 300 ms, so the pause is 120 ms; with 40 ms it is 40.
        delay(lastWorkMillis.element.coerceAtMost(120))
    }
    listing = withContext(Dispatchers.Default) { timedListing(this@keepListing, inputs, lastWorkMillis) }
}
