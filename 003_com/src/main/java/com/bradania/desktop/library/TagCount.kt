package com.bradania.desktop.library

/** A tag with a count of papers carrying it. */
data class TagCount(val tag: String, val count: Int)
