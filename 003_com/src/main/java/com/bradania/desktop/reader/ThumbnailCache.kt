/*
 * Access-ordered map that evicts the least recently used image once it exceeds 48.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.graphics.ImageBitmap

class ThumbnailCache : LinkedHashMap<Int, ImageBitmap>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ImageBitmap>?) = size > 48
}
