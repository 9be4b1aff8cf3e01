package com.bradania.desktop.workspace

/** Maps a side to the opposite one, as the workspace sees it. */
internal class TwinPageLink(
    private val workspace: Workspace,
) : (Workspace.Side) -> Workspace.Side? {
    /**
     * Returns null when the workspace has no opposite side for this one.
     */
    override fun invoke(side: Workspace.Side): Workspace.Side? = workspace.other(side)
}
