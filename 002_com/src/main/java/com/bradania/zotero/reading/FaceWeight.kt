package com.bradania.zotero.reading

/** A face weight, with its lower-case wire string. */
enum class FaceWeight(val wire: String) {
    /**
     * Wire strings are fixed, so renaming a constant leaves the wire format unchanged.
     */
    REGULAR("regular"),
    ITALIC("italic"),
    BOLD("bold"),
}
