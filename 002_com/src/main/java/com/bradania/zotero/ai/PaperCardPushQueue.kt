/*
 * Serialises sidecar rewrites: push enqueues a target without suspending, and a single worker
 * launched in scope at construction drains the channel in arrival order, calling round for each. A
 * failing round is skipped over, so one bad target never stalls the rest; the worker ends only
 * when scope is cancelled.
 */
package com.bradania.zotero.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sidecar rewrites go through one queue, not one coroutine each: a single worker handles
 * the targets one at a time, in order.
 */
class PaperCardPushQueue(
    scope: CoroutineScope,
    private val round: suspend (PaperCardSidecar.Target) -> Unit,
) : PaperCardSidecar.Push {
    /**
     * An unlimited buffer means trySend never fails for lack of room, so push never blocks or
     * drops a target while the channel is open.
     */
    private val queue = Channel<PaperCardSidecar.Target>(Channel.UNLIMITED)

    init {
        scope.launch {
            // Suspends while the queue is empty; nothing here closes the channel, so the loop
            // keeps waiting for targets until the scope is cancelled.
            for (target in queue) {
                try {
                    round(target)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the worker stops with its scope instead of
                    // swallowing it.
                    throw e
                } catch (e: Throwable) {
                    // A failed round must not stop the worker; go on with the next target.
                }
            }
        }
    }

    override fun push(target: PaperCardSidecar.Target) {
        queue.trySend(target)
    }
}
