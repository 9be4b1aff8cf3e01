/*
 * Opens the paper that a reading-guide link points at, as a suspend action. It first takes the
 * pending link from ReadingGuideLinkInbox. It then looks for a shelf paper whose fileId equals the
 * link's paperKey, and falls back to the course lookup if none matches. On a match it opens the
 * paper and calls opened; otherwise it drops the inbox entry.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.course.DesktopCourse
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import kotlinx.coroutines.CoroutineScope

internal class OpenGuideLinkAction(
    private val guideLink: ReadingGuideLink.Target?,
    private val shelf: LocalShelf,
    private val workspace: Workspace,
    private val opened: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null target returns at once, so the inbox is neither taken from nor dropped.
        val target = guideLink ?: return
        ReadingGuideLinkInbox.take()
        val pack = shelf.papers.firstOrNull { it.fileId == target.paperKey }
        // The course lookup runs only when no shelf paper matches, so a key found in both places
        // opens the shelf copy via LIBRARY.
        val coursePaper = if (pack == null) {
            DesktopCourse.courseOfFileId(target.paperKey)
        } else {
            null
        }
        if (pack != null) {
            workspace.openCached(
                pack,
                Analytics.OpenVia.LIBRARY,
            )
            opened()
            return
        }
        if (coursePaper != null) {
            openCoursePaper(workspace, coursePaper)
            opened()
            return
        }
        // Neither a shelf paper nor a course paper matches the link
        ReadingGuideLinkInbox.drop()
    }
}
