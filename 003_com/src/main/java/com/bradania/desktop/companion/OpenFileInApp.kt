package com.bradania.desktop.companion

import java.io.File

/**
 * Hands [file] to the [CompanionChooser.openInApp] callback.
 */
internal fun openFileInApp(file: File) {
    // Delegates to whatever callback CompanionChooser holds at call time.
    CompanionChooser.openInApp(file)
}
