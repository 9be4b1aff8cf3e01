package com.bradania.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.flow.debounce

/**
 * Remembers the window bounds in [AppPrefs], saving them once size, position
 * and placement have settled. Nothing is saved while the window is minimized.
 */
@OptIn(kotlinx.coroutines.FlowPreview::class)
@Composable
internal fun RememberWindowBounds(state: WindowState) {
    LaunchedEffect(state) {
        // Bundling size, position and placement into one value means a change to any of them
        // restarts the same 500 ms debounce, so a drag or resize is saved once it stops.
        snapshotFlow { Triple(state.size, state.position, state.placement) }
            .debounce(500)
            .collect { (size, position, placement) ->
                if (state.isMinimized) return@collect
                // A null from toSave means nothing is written; the stored bounds are passed in so
                // toSave can compare against them.
                WindowMemory.toSave(size, position, placement, AppPrefs.windowBounds)?.let(AppPrefs::updateWindowBounds)
            }
    }
}
