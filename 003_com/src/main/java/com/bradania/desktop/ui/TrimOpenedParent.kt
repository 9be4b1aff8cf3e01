package com.bradania.desktop.ui

import com.bradania.desktop.webdav.DesktopWebDav
import com.bradania.mendeley.webdav.WebDavOpen

/** Trims the cache folder that holds the PDF that was just opened. */
fun trimOpenedParent(result: WebDavOpen.Result) {
    // The cast throws ClassCastException for any result other than Opened, so callers must only
    // pass an opened result.
    DesktopWebDav.trim(
        (result as WebDavOpen.Result.Opened).file.parentFile,
    )
}
