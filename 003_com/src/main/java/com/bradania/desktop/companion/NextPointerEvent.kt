/*
 * Suspends until the next pointer event, which arrives in the default Main pass.
 */
package com.bradania.desktop.companion

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal suspend fun AwaitPointerEventScope.nextPointerEvent(): PointerEvent = awaitPointerEvent()
