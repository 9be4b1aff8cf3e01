package com.bradania.desktop.export

import java.awt.Desktop
import java.io.File

/**
 * Opens [dir] with the desktop's handler. A failure to open is ignored.
 */
internal fun openDirectory(dir: File) {
    // Errors such as an unsupported desktop or a missing directory are swallowed.
    runCatching { Desktop.getDesktop().open(dir) }
}
