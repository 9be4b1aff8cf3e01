package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.crosspaper.InkPageIndex

/**
 * One handwriting match, joined back to the open paper it came from.
 */
data class CrossPaperInkHit(val paper: CrossPaperIndex.Paper, val hit: InkPageIndex.Hit)
