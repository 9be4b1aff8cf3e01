/*
 * Holds the focused pane and companion page that split restore reuses.
 */
package com.bradania.mendeley.reader

data class SplitMemory(val focus: ReaderPane, val companionPage: Int)
