package com.bradania.zotero.translation

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * One job per slot drains that slot's close chain, so closes for a slot never overlap.
 */
private class ExchangeCloseJob(
    private val work: TranslationShareSync.Exchange.CloseWork,
    private val exchange: TranslationShareSync.Exchange,
    private val slot: String,
) : suspend (CoroutineScope) -> Unit {
    // Runs the queued closes for the slot one after another. A failed close is
    // logged and the next one still runs; cancellation propagates.
    override suspend fun invoke(scope: CoroutineScope) {
        var current: TranslationShareSync.Exchange.CloseWork? = work
        while (current != null) {
            try {
                exchange.close(current, slot)
            } catch (cancellation: CancellationException) {
                // Rethrown so cancelling the scope stops the loop instead of being logged as a
                // close failure.
                throw cancellation
            } catch (exc: Exception) {
                Log.w("BradaniaTranslate", "share close failed: ${exc.message}")
            }

            // Taking and clearing next under the lock hands each queued close to this job only
            // once.
            current = synchronized(exchange.lock) {
                val next = exchange.closing[slot]?.next
                exchange.closing[slot]?.next = null
                // The slot entry is removed once the chain is empty, so a later close can start a
                // new job.
                if (next == null) exchange.closing.remove(slot)
                next
            }
        }
    }
}
