/*
 * Opens the web page at the stored address, tagging the request as coming from the menu.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.library.DesktopWebPage
import com.bradania.mendeley.library.PaperWebPage

private class LibraryRowOpenPage(private val address: PaperWebPage.Address) {
    suspend operator fun invoke() {
        DesktopWebPage.open(address, PaperWebPage.Trigger.MENU)
    }
}
