/*
 * Holds one lazily built AppUpdateChecker, seeded with this build's platform, version name and
 * version code, and opens download pages in the browser.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.auth.browse
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.update.AppUpdateChecker

/** The desktop's one update checker, over the shared preferences, and the way out to the site. */
object DesktopAppUpdate {
    val checker: AppUpdateChecker by lazy {
        AppUpdateChecker(
            DesktopPlatform.context,
            BuildConfig.CLIENT_PLATFORM,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE,
        )
    }

    /** Opens the download page [url] in the browser. */
    fun open(url: String) {
        // Any failure to launch the browser is swallowed, so open never throws.
        runCatching { browse(url) }
    }
}
