package com.bradania.desktop.library

/** Forwards each `onStage` wire value to [ZoteroPdfAdd.AddSteps.stage]. */
internal class StageCallback(private val steps: ZoteroPdfAdd.AddSteps) : (String) -> Unit {
    /**
     * Passes the raw wire string through without parsing it.
     */
    override fun invoke(stage: String) = steps.stage(stage)
}
