package com.bradania.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect

import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Lets [OpenRepairFirst] ask whether the loaded library holds a document,
 * and serves its pending open requests: the requested document is opened
 * only if it is in the library, wrapped in [OpenRepairFirst.beginRepair] /
 * [OpenRepairFirst.endRepair]. A request for a missing document is dropped.
 */
@Composable
fun OpenRepairFirstEffect(
    library: DesktopLibrary,
    open: (ZoteroClient.RemoteDocument, onRepaired: () -> Unit) -> Unit,
) {
    // Keyed on the library, so a new library replaces the lookup and disposal clears it; nothing
    // keeps asking a library that is gone.
    DisposableEffect(library) {
        OpenRepairFirst.libraryHas = { id -> library.documents.any { it.id == id } }
        onDispose { OpenRepairFirst.libraryHas = null }
    }
    val request = OpenRepairFirst.openRequested
    // Reruns whenever the request value changes; taking the request first means a document not in
    // the library still consumes it instead of retrying.
    LaunchedEffect(request) {
        val id = OpenRepairFirst.takeOpenRequest() ?: return@LaunchedEffect
        val document = library.documents.firstOrNull { it.id == id } ?: return@LaunchedEffect
        // Repair ends only when the open callback reports the document repaired.
        OpenRepairFirst.beginRepair()
        open(document) { OpenRepairFirst.endRepair() }
    }
}
