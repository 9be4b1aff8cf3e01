package com.bradania.zotero.util

/** Whether this build is the Android client. */
object ClientPlatform {
    /**
     * Holds only when the literal ends in "-android"; with "zotero-windows" it is false.
     */
    val isAndroid: Boolean = "zotero-windows".endsWith("-android")
}
