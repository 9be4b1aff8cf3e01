package com.bradania.desktop.reader

import androidx.compose.ui.graphics.ImageBitmap

/** Access-ordered cache that keeps at most 96 masks. */
private class InlineMathMaskCache : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    /**
     * Access order means the least recently read mask is dropped once a 97th is added.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 96
}
