package com.bradania.desktop.companion

import androidx.compose.runtime.Composable

/**
 * A composable lambda value that emits no UI; callers invoke CompanionPane().
 */
val CompanionPane: @Composable () -> Unit = {
}
