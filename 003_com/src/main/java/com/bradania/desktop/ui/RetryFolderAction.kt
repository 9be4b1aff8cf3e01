/*
 * Callback object that calls library.retryFolder each time it is invoked.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopLibrary

private class RetryFolderAction(
    private val library: DesktopLibrary,
) : () -> Unit {
    override fun invoke() {
        library.retryFolder()
    }
}
