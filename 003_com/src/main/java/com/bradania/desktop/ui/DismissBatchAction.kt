package com.bradania.desktop.ui

import com.bradania.desktop.export.PaperBatch

/** Clears the finished summary of the receiving batch. */
private class DismissBatchAction(private val receiver: PaperBatch<*>) : () -> Unit {
    /**
     * Dismisses this batch's summary only; the other batches are untouched.
     */
    override fun invoke() = receiver.dismiss()
}
