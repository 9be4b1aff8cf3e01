package com.bradania.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.bradania.desktop.filesync.LinkedFilePicker
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.watch.WatchFolderChooser
import com.bradania.desktop.workspace.OpenFailureWhereabouts
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.library.PdfWhereabouts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.nio.file.Paths

/**
 * The message shown when a document could not be opened, chosen by the failure's kind.
 * Kinds without their own text fall back to the WebDAV wording for the error, if any.
 */
fun openFailureText(failure: Workspace.Loading.Failed): String {
    // Worked out for every kind but used only by the else branch; null when the failure carries no
    // error, which then falls back to the generic text.
    val webDavWords = failure.error?.let { WebDavWords.of(it, failure.webDav) }
    return when (failure.kind) {
        Workspace.OpenFailure.NO_PDF -> Strings.get("reader.open.noPdf", failure.title)
        // The setup hint is checked first and wins even when a WebDAV server is set; only without
        // it does a set server give the "not on server" text.
        Workspace.OpenFailure.NOT_IN_STORAGE -> when {
            failure.webDavHint -> Strings.get("webdav.setUp.hint")
            failure.webDav != null -> Strings.get("webdav.error.notOnServer")
            else -> Strings.get("reader.open.notInStorage")
        }
        Workspace.OpenFailure.OFFLINE -> Strings.get("reader.open.offline", failure.title)
        Workspace.OpenFailure.SIGNED_OUT -> Strings.get("reader.open.signedOut", failure.title)
        Workspace.OpenFailure.LINKED_NO_BASE -> Strings.get("linked.error.noBase")
        Workspace.OpenFailure.LINKED_NOT_FOUND -> Strings.get("linked.error.notFound", linkedFileName(failure))
        Workspace.OpenFailure.LINKED_NO_PERMISSION -> Strings.get("linked.error.permission")
        // A missing password gets its own text, apart from WebDAV not being set up at all.
        Workspace.OpenFailure.WEBDAV_NOT_CONFIGURED -> Strings.get(
            if (failure.webDavPasswordMissing) "webdav.setUp.passwordMissing" else "webdav.setUp.notConfigured"
        )
        else -> webDavWords ?: Strings.get("reader.open.other", failure.title)
    }
}

/**
 * The file's name, so the "linked attachment" message can name the one that is missing.
 * Falls back to the document's linked file name and then to its title.
 */
private fun linkedFileName(failure: Workspace.Loading.Failed): String =
    (failure.error as? LinkedFileException)?.fileName ?: failure.doc?.linkedFileName ?: failure.title

/** Whether this failure offers the WebDAV setup from here. */
fun setsUpWebDavHere(failure: Workspace.Loading.Failed): Boolean =
    failure.webDavHint || failure.kind in IN_SETTINGS

@Composable
private fun OpenFailureActions(
    workspace: Workspace,
    failure: Workspace.Loading.Failed,
    onSetUpWebDav: () -> Unit,
    onTaken: (Analytics.OpenGuideChoice) -> Unit,
) {
    when (failure.kind) {
        // Two different jobs, both "tell it where the file is": once for the whole base
        // folder, once for this one file that it could not find.
        Workspace.OpenFailure.LINKED_NO_BASE, Workspace.OpenFailure.LINKED_NO_PERMISSION -> {
            TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.CHOOSE_FOLDER); chooseLinkedBase(workspace) }) { Text(Strings.get("linked.chooseFolder")) }
            TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.LOCATE); locateLinkedFile(workspace) }) { Text(Strings.get("linked.locate")) }
        }
        Workspace.OpenFailure.LINKED_NOT_FOUND -> {
            TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.LOCATE); locateLinkedFile(workspace) }) { Text(Strings.get("linked.locate")) }
        }
        else -> Unit
    }
    // The WebDAV setup, offered on the hint and on the kinds that set it up here.
    if (setsUpWebDavHere(failure)) {
        // The choice is recorded from the failure's cause before the form opens, so the event is
        // logged even if setup is abandoned.
        TextButton(onClick = { onTaken(PdfWhereabouts.webDavFormChoice(OpenFailureWhereabouts.cause(failure))); onSetUpWebDav() }) {
            Text(Strings.get("webdav.setUp"))
        }
    }
    // Retry only on the kinds where trying again can actually work.
    if (failure.retry != null && failure.kind in PASSING) {
        TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.RETRY); workspace.retryFailed() }) {
            Text(Strings.get("reader.retry"))
        }
    }
}

/**
 * The folder that resolves linked-file attachments. The chooser starts at the current base
 * folder, or at the user's home when there is none or it is not a valid path.
 */
fun chooseLinkedBase(workspace: Workspace) {
    val current = LinkedFiles.base(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    // A stored base that is not a valid path makes Paths.get throw, so runCatching turns it into
    // null and the chooser starts at the user's home instead.
    val start = current?.let { runCatching { Paths.get(it) }.getOrNull() } ?: Paths.get(System.getProperty("user.home"))
    // A cancelled chooser returns null, which leaves the base folder unchanged.
    WatchFolderChooser.pick(Strings.get("linked.base"), start)?.let(workspace::chooseLinkedBase)
}

/**
 * Ask for this one file, starting at the base folder if one is set.
 */
fun locateLinkedFile(workspace: Workspace) {
    val base = LinkedFiles.base(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)?.let(::File)
    LinkedFilePicker.pick(Strings.get("linked.locate.title"), base)?.let(workspace::locateLinked)
}
/**
 * Picks this one attachment's file and hands it to the workspace, which reports the
 * result through `onOpened`. Returns false when the user cancels.
 */
fun relocateLinkedFile(
    workspace: Workspace,
    pdf: ZoteroClient.RemoteDocument,
    groupId: String?,
    onOpened: (String) -> Unit = {},
): Boolean {
    val base = LinkedFiles.base(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)?.let(::File)
    // A cancelled pick returns false before the workspace is touched.
    val file = LinkedFilePicker.pick(Strings.get("linked.locate.title"), base) ?: return false
    workspace.relocateLinked(pdf, groupId, file, onOpened)
    return true
}
