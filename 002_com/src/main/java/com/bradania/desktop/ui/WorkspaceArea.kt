package com.bradania.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.bradania.desktop.companion.UnsupportedFileNotice
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace

/**
 * The workspace column: a progress bar while a paper is fetched, the
 * open-failure banner, the current notice line and the unsupported-file
 * notice, followed by the content area.
 *
 * The content area gets the open papers (left and/or right side) and whether
 * the shelf is up: the shelf shows when it holds papers and is either toggled
 * on or no paper is open.
 */
@Composable
fun WorkspaceArea(
    workspace: Workspace,
    /** Renders the reader for one open paper on the given side. */
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    modifier: Modifier,
    /** Opens the library; null when the host offers none. */
    onShowLibrary: (() -> Unit)? = null,
    /** Opens the Add Paper flow; null when the host offers none. */
    onAddPaper: (() -> Unit)? = null,
) {
    Column(modifier) {
        // Fetching and Failed exclude each other, so at most one of the progress bar and the
        // failure banner is drawn.
        when (val l = workspace.loading) {
            is Workspace.Loading.Fetching -> LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth())
            is Workspace.Loading.Failed -> OpenFailureBanner(workspace, l)
            null -> Unit
        }
        workspace.notice?.let { WorkspaceNoticeLine(workspace, it) }
        // Explains why a file of an unsupported type was not opened.
        UnsupportedFileNotice(workspace)

        // Left always comes before right, and a missing side is dropped, so the list holds zero to
        // two entries and being empty means no paper is open.
        val panes = listOfNotNull(
            workspace.left?.let { it to Workspace.Side.LEFT },
            workspace.right?.let { it to Workspace.Side.RIGHT })
        // An empty shelf never shows, even when toggled on. For example, a non-empty shelf with
        // shelfShown false and no open paper still shows.
        val shelfUp = workspace.shelf.isNotEmpty() &&
            (workspace.shelfShown || panes.isEmpty())

        // Weight 1 gives the content area all the height left below the banners. The
        // BoxWithConstraints scope is passed on so the content can read the space available.
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth()
        ) {
            workspaceAreaContent(
                workspace, shelfUp, onAddPaper, panes, onShowLibrary,
                paneContent, this)
        }
    }
}

@Composable
fun OpenFailureBanner(workspace: Workspace, failure: Workspace.Loading.Failed) {
    val github = Strings.Workspace.GITHUB_PAT
    val folder = Strings.Workspace.SESSION_FOLDER
    val restore = Strings.Workspace.MSG_GRANT_NO_LONGER_VALID
    val reconnect = Strings.Workspace.MSG_RECONNECT
    val setup = Strings.Workspace.GRANT_SET_UP
    val retryText = Strings.Actions.RETRY
    val dismissText = Strings.Logic.SESSION_DISMISS
    InlineMessageBar(
        style = InlineMessageStyle.ERROR,
        message = workspaceError(failure.reason, github, folder, restore, reconnect, setup),
        // No Retry for passing failures or for those resolved in Settings.
        retryLabel = retryText.takeIf { failure.reason !in (PASSING + IN_SETTINGS) },
        onRetry = { workspace.retry() },
        dismissLabel = dismissText,
        onDismiss = { workspace.dismissFailure() })
}

/** One-line status bar for a workspace notice. */
@Composable
fun WorkspaceNoticeLine(workspace: Workspace, notice: Workspace.Notice) {
    // The single Undo action is shared by the notices. AddedToShelf gets none, and Warning gets it
    // only when msg.grantGone is set.
    val actions = listOf(
        InlineMessageAction(
            label = Strings.Library.MODAL_UNDO_CTA,
            onClick = { workspace.undoNotice() }))
    val dismissText = Strings.Workspace.NOTIFY.NOTICE_DISMISS
    when (val msg = notice.message) {
        is Workspace.Notice.Message.ConvertedPdf ->
            InlineMessageBar(
                style = InlineMessageStyle.INFO,
                message = Strings.Library.MSG_CONVERTED_PDF(msg.title, msg.newTitle),
                actions = actions,
                dismissLabel = dismissText,
                onDismiss = { workspace.dismissNotice() })

        is Workspace.Notice.Message.MadeCopy ->
            InlineMessageBar(
                style = InlineMessageStyle.INFO,
                message = Strings.Library.MSG_MADE_COPY(msg.title),
                actions = actions,
                dismissLabel = dismissText,
                onDismiss = { workspace.dismissNotice() })

        is Workspace.Notice.Message.Warning ->
            InlineMessageBar(
                style = InlineMessageStyle.WARN,
                message = msg.reason.warningMessage(msg.title),
                actions = if (msg.grantGone) actions else emptyList(),
                dismissLabel = dismissText,
                onDismiss = { workspace.dismissNotice() })

        is Workspace.Notice.Message.AddedToShelf ->
            InlineMessageBar(
                style = InlineMessageStyle.INFO,
                message = Strings.Workspace.NOTIFY.NOTICE_ADDED_TO_SHELF(msg.title),
                dismissLabel = dismissText,
                onDismiss = { workspace.dismissNotice() })

    }
}

private val LIFTED_ELEVATION = 12.dp

// Failures expected to clear on their own: connectivity, rate limits, a
// missing link target or an unclassified error.
private val PASSING = setOf(
    Workspace.OpenFailure.OFFLINE,
    Workspace.OpenFailure.OTHER,
    Workspace.OpenFailure.WEBDAV_UNREACHABLE,
    Workspace.OpenFailure.WEBDAV_RATE_LIMITED,
    Workspace.OpenFailure.LINKED_NOT_FOUND)

// Auth / setup failures that are resolved in Settings rather than by retrying.
private val IN_SETTINGS = setOf(
    Workspace.OpenFailure.WEBDAV_AUTH,
    Workspace.OpenFailure.WEBDAV_TLS,
    Workspace.OpenFailure.WEBDAV_NOT_CONFIGURED,
    Workspace.OpenFailure.WEBDAV_UNVERIFIED)

/**
 * With no provider above, readers get null. Because it is static, providing a new value recomposes
 * the whole subtree below the provider.
 */
private val LocalPaneChrome: ProvidableCompositionLocal<PaneChrome?> =
    staticCompositionLocalOf { null }

// Split layout icons, built on first use.
private val SplitSideBySideIcon: ImageVector by lazy { splitIcon("SplitSideBySide", false) }

/**
 * The true flag selects the stacked layout, where the side-by-side icon passes false.
 */
private val SplitStackedIcon: ImageVector by lazy { splitIcon("SplitStacked", true) }
