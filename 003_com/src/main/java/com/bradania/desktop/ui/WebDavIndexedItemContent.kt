/*
 * Renders the row at a given index of a lazy list of WebDAV items. It reads and writes the same
 * shared highlight, opening and loading states as the key handler. A click routes through the same
 * activate call that Enter uses, so mouse and keyboard act alike.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.bradania.desktop.webdav.WebDavBrowseMode
import com.bradania.desktop.webdav.WebDavSession
import com.bradania.mendeley.webdav.WebDavBrowser
import com.bradania.mendeley.webdav.WebDavItem
import com.bradania.mendeley.webdav.WebDavProblem

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class WebDavIndexedItemContent(
    private val items: List<WebDavItem>,
    private val mode: WebDavBrowseMode,
    private val browser: WebDavBrowser,
    private val scope: CoroutineScope,
    private val session: WebDavSession,
    private val onOpened: (File, String) -> Unit,
    private val highlighted: MutableState<Int>,
    private val opening: MutableState<WebDavItem?>,
    private val openFailure: MutableState<WebDavProblem.Failure?>,
    private val keyboardAt: MutableState<Int>,
    private val loading: MutableState<Job?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // busy marks the row whose path matches the item being opened. enabled disables every row
        // while any item is opening. The click sets the highlight to this index before calling
        // activate, so the highlight points at the clicked item.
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
