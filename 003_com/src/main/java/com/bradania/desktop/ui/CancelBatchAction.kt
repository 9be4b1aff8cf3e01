/*
 * Adapts one batch into a no-argument callback; invoking it cancels that batch.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.export.PaperBatch

/** Cancels the receiving batch. */
private class CancelBatchAction(private val receiver: PaperBatch<*>) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
