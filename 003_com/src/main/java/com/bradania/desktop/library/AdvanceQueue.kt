package com.bradania.desktop.library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Advances the queue in the background: waits for the previous job and any
 * pending cleanup, then uploads the next source.
 */
internal class AdvanceQueue(
    private val previous: Job?,
    private val add: LibraryAdd,
    private val source: LibraryAdd.Source,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Joining the previous job first keeps uploads in queue order, one at a time.
        previous?.join()
        // A pending cleanup must finish before the next upload starts.
        add.cleanup?.join()

        add.upload(source)
    }
}
