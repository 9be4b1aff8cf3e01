package com.bradania.desktop.workspace

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The host of the enclosing pane, or null outside one. */
internal val LocalPaneHost: ProvidableCompositionLocal<PaneHost?> = staticCompositionLocalOf<PaneHost?> { null }
