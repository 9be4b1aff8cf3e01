package com.bradania.desktop.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/** Which outline block or section should take focus, plus one focus requester per id. */
private class OutlineFocus {
    /**
     * Snapshot state, so reading these ids in a composable recomposes it when the target block or
     * section changes.
     */
    var blockId by mutableStateOf<String?>(null)
    var sectionId by mutableStateOf<String?>(null)
    val requesters = HashMap<String, FocusRequester>()
    /**
     * Creates a requester on first use and reuses it afterwards, so each id keeps one requester.
     */
    fun requester(id: String): FocusRequester = requesters.getOrPut(id) { FocusRequester() }
}
