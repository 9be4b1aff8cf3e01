package com.bradania.desktop.ui

import com.bradania.desktop.ai.DesktopPaperCards

/** Whether at least one paper card exists; checked by the batch menu. */
internal suspend fun batchMenuHasCard(): Boolean = DesktopPaperCards.hasAnyCard()
