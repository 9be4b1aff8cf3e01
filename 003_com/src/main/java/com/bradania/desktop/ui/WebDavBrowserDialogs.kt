package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.webdav.DesktopWebDav
import com.bradania.desktop.webdav.WebDavBrowseMode
import com.bradania.desktop.webdav.WebDavSession
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.webdav.WebDavBrowser
import com.bradania.mendeley.webdav.WebDavItem
import com.bradania.mendeley.webdav.WebDavOpen
import com.bradania.mendeley.webdav.WebDavProblem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * The WebDAV browser, shown while [DesktopWebDav.browse] is set: OPEN opens one PDF in the
 * workspace, ADD hands the selected PDFs to [add]. With no server saved, it points to the settings.
 */
@Composable
fun WebDavBrowserDialogs(
    workspace: Workspace,
    add: LibraryAdd?,
    onOpenSettings: () -> Unit,
    onDownloaded: () -> Unit,
    scope: CoroutineScope,
) {
    val mode = DesktopWebDav.browse ?: return
    val session = remember(mode) { DesktopWebDav.session(DesktopPlatform.context) }
    val onClose = { DesktopWebDav.close() }
    if (session == null) {
        AlertDialog(
            onDismissRequest = onClose,
            text = { Text(Strings.get("webdav.setUp.notConfigured")) },
            confirmButton = {
                TextButton(onClick = { onClose(); onOpenSettings() }) { Text(Strings.get("webdav.setUp")) }
            },
            dismissButton = { TextButton(onClick = onClose) { Text(Strings.get("common.close")) } },
        )
        return
    }
    val browser = session.browser
    val highlighted = remember(session) { mutableStateOf(0) }
    val keyboardAt = remember(session) { mutableStateOf(0) }
    val loading = remember(session) { mutableStateOf<Job?>(null) }
    val opening = remember(session) { mutableStateOf<WebDavItem?>(null) }
    val openFailure = remember(session) { mutableStateOf<WebDavProblem.Failure?>(null) }
    val onOpened: (File, String) -> Unit = { file, _ ->
        onClose()
        workspace.openFile(file)
        onDownloaded()
    }
    LaunchedEffect(session) { list(scope, openFailure, highlighted, keyboardAt, loading, browser, browser.folder) }

    AlertDialog(
        onDismissRequest = { cancel(onClose, browser) },
        title = { Text(Strings.get(if (mode == WebDavBrowseMode.ADD) "webdav.add.menu" else "webdav.open.menu")) },
        text = {
            Column(
                Modifier.width(520.dp).onKeyEvent { event ->
                    browserKey(event, browser, highlighted, keyboardAt, mode, scope, openFailure, loading, opening, session, onOpened, onClose)
                }.focusable(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The folder path, each step a way back up.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (crumb in browser.crumbs) {
                        Text(
                            crumb.name + " /",
                            Modifier.clickable { list(scope, openFailure, highlighted, keyboardAt, loading, browser, crumb.url) },
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                when (val state = browser.state) {
                    WebDavBrowser.State.Loading -> CircularProgressIndicator()
                    is WebDavBrowser.State.Failed -> Text(WebDavWords.of(state.failure, session.server, browser.folder))
                    is WebDavBrowser.State.Listed -> {
                        val items = browser.items
                        LazyColumn(Modifier.height(360.dp)) {
                            itemsIndexed(items, key = { _, item -> item.path }) { index, item ->
                                ItemRow(
                                    item = item,
                                    mode = mode,
                                    selected = browser.isSelected(item),
                                    highlighted = index == highlighted.value,
                                    busy = currentOpening(opening)?.path == item.path,
                                    enabled = currentOpening(opening) == null,
                                    onClick = {
                                        highlighted.value = index
                                        activate(mode, browser, scope, openFailure, highlighted, keyboardAt, loading, opening, session, onOpened, item)
                                    },
                                )
                            }
                        }
                        if (state.truncated) Text(Strings.get("webdav.tooMany"))
                    }
                }
                openFailure.value?.let { Text(WebDavWords.of(it, session.server), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (mode == WebDavBrowseMode.ADD) {
                TextButton(
                    enabled = add != null && browser.selection.isNotEmpty(),
                    onClick = {
                        val sources = DesktopWebDav.queueAdds(scope, browser.selection, session.fetcher) {
                            WebDavWords.of(it, session.server)
                        }
                        add?.addRemote(sources)
                        onClose()
                    },
                ) { Text(Strings.get("webdav.add.menu")) }
            }
        },
        dismissButton = { TextButton(onClick = { cancel(onClose, browser) }) { Text(Strings.get("common.cancel")) } },
    )
}

/** The browser's key handling, as the list's key handler does it. */
private fun browserKey(
    event: androidx.compose.ui.input.key.KeyEvent,
    browser: WebDavBrowser,
    highlighted: MutableState<Int>,
    keyboardAt: MutableState<Int>,
    mode: WebDavBrowseMode,
    scope: CoroutineScope,
    openFailure: MutableState<WebDavProblem.Failure?>,
    loading: MutableState<Job?>,
    opening: MutableState<WebDavItem?>,
    session: WebDavSession,
    onOpened: (File, String) -> Unit,
    onClose: () -> Unit,
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    val items = browser.items
    return when (event.key) {
        androidx.compose.ui.input.key.Key.Enter -> items.getOrNull(highlighted.value)?.let {
            activate(mode, browser, scope, openFailure, highlighted, keyboardAt, loading, opening, session, onOpened, it)
            true
        } ?: false
        androidx.compose.ui.input.key.Key.Escape -> true.also { cancel(onClose, browser) }
        else -> false
    }
}

/** Lists [folderUrl], replacing any listing still loading; the highlight returns to the top. */
internal fun list(
    scope: CoroutineScope,
    openFailure: MutableState<WebDavProblem.Failure?>,
    highlighted: MutableState<Int>,
    keyboardAt: MutableState<Int>,
    loading: MutableState<Job?>,
    browser: WebDavBrowser,
    folderUrl: HttpUrl,
) {
    loading.value?.cancel()
    openFailure.value = null
    highlighted.value = 0
    keyboardAt.value = 0
    loading.value = scope.launch { browser.open(folderUrl) }
}

/**
 * A folder is entered; a file is opened (OPEN) or toggled in the selection (ADD). One open runs at
 * a time, and its failure is shown under the list.
 */
internal fun activate(
    mode: WebDavBrowseMode,
    browser: WebDavBrowser,
    scope: CoroutineScope,
    openFailure: MutableState<WebDavProblem.Failure?>,
    highlighted: MutableState<Int>,
    keyboardAt: MutableState<Int>,
    loading: MutableState<Job?>,
    opening: MutableState<WebDavItem?>,
    session: WebDavSession,
    onOpened: (File, String) -> Unit,
    item: WebDavItem,
) {
    if (item.isFolder) {
        list(scope, openFailure, highlighted, keyboardAt, loading, browser, item.url)
        return
    }
    if (mode == WebDavBrowseMode.ADD) {
        browser.toggle(item)
        return
    }
    if (opening.value != null) return
    opening.value = item
    openFailure.value = null
    scope.launch {
        try {
            when (val result = session.opener.open(item)) {
                is WebDavOpen.Result.Opened -> onOpened(result.file, item.name)
                is WebDavOpen.Result.Failed -> openFailure.value = result.failure
                WebDavOpen.Result.Refused -> Unit
            }
        } finally {
            opening.value = null
        }
    }
}

/** Closes the browser, dropping the selection. */
internal fun cancel(onClose: () -> Unit, browser: WebDavBrowser) {
    browser.selection.forEach(browser::toggle)
    onClose()
}

/** The item being opened, if any. */
internal fun currentOpening(opening: MutableState<WebDavItem?>): WebDavItem? = opening.value

/** One folder or file row; ADD rows carry a selection box. */
@Composable
internal fun ItemRow(
    item: WebDavItem,
    mode: WebDavBrowseMode,
    selected: Boolean,
    highlighted: Boolean,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (highlighted) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (mode == WebDavBrowseMode.ADD && !item.isFolder) {
            Checkbox(checked = selected, onCheckedChange = { onClick() }, enabled = enabled)
        }
        Text(if (item.isFolder) item.name + "/" else item.name, Modifier.weight(1f))
        if (busy) CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), strokeWidth = 2.dp)
    }
}
