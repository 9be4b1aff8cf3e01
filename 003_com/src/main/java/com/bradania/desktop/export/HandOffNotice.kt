package com.bradania.desktop.export

import java.io.File

/**
 * What a delivery attempt tells its sender.
 */
data class HandOffNotice(
    val text: String,
    val isError: Boolean = false,
    val busy: Boolean = false,
    /** A location the notice can show once a filesystem handoff succeeds. Busy lines and
     *  failures have none. */
    val reveal: File? = null,
)
