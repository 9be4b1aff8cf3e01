/*
 * Makes HandwritingIndexing.pause() callable under the extension name pauseBase.
 */
package com.bradania.desktop.handwriting

internal suspend fun HandwritingIndexing.pauseBase() = pause()
