/*
 * Adapts openCoursePaper into a suspend (CoroutineScope) -> Unit action that is bound to one
 * workspace and one course paper.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.course.CoursePaper
import kotlinx.coroutines.CoroutineScope

private class OpenCoursePaperAction(
    private val workspace: Workspace,
    private val paper: CoursePaper,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        openCoursePaper(workspace, paper)
    }
}
