/*
 * Wraps the steps object as a zero-argument function, so it fits plain callback slots.
 */
package com.bradania.desktop.library

/** Forwards to [ZoteroPdfAdd.AddSteps.resolved]. */
internal class ResolvedCallback(private val steps: ZoteroPdfAdd.AddSteps) : () -> Unit {
    override fun invoke() = steps.resolved()
}
