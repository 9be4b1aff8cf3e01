package com.bradania.zotero.billing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay

@Composable
fun FirstPaperReadOfferEffect(
    ownPaper: Any?,
    libraryQuiet: Boolean,
    shows: (Boolean) -> Boolean,
    present: () -> Unit,
    clock: (() -> Long)? = System::currentTimeMillis
) {
    // Defaults to the wall clock.

    // Tracks how long the reader stays open on the user's own paper.
    val stay = remember { FirstPaperReadOffer.Stay(clock) }
    // Keeps the latest callbacks visible to effects that do not restart when the callers pass new
    // lambdas.
    val currentShows by rememberUpdatedState(shows)
    val currentPresent by rememberUpdatedState(present)

    // Keyed on ownPaper, so switching papers closes the old stay before opening the new one; a
    // null paper records nothing.
    DisposableEffect(ownPaper) {
        if (ownPaper != null) stay.opened()
        onDispose { if (ownPaper != null) stay.closed() }
    }

    // After three minutes on the user's own paper, the offer becomes owed.
    LaunchedEffect(ownPaper) {
        if (ownPaper == null) return@LaunchedEffect
        // 180_000 ms is three minutes; leaving the paper cancels this wait, so nothing is owed.
        delay(180_000L)
        FirstPaperReadOffer.noteOwed()
    }

    // Once the library is quiet, ask whether the owed offer should be shown.
    LaunchedEffect(libraryQuiet) {
        if (!libraryQuiet) return@LaunchedEffect
        val owed = FirstPaperReadOffer.owed()
        // Only an explicit true proceeds; false or null stops here.
        if (stay.judge(owed) != true) return@LaunchedEffect
        // Short dwell before presenting.
        delay(500L)
        val imported = stay.take(owed)
        // Shown is marked only after the caller agrees to show.
        if (!currentShows(imported)) return@LaunchedEffect
        FirstPaperReadOffer.markShown()
        currentPresent()
    }
}
