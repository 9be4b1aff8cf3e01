package com.bradania.mendeley

import com.bradania.desktop.platform.BuildMode

/**
 * Build constants for the Windows desktop edition.
 */
object BuildConfig {
    /**
     * Whether this is a debug build, resolved at launch by
     * [com.bradania.desktop.platform.BuildMode] rather than hardcoded.
     */
    @JvmField
    val DEBUG: Boolean = BuildMode.debugAtLaunch

    /**
     * Compile-time constants are inlined at each use site, so changing a value here means
     * recompiling every module that reads it.
     */
    const val VERSION_NAME = "3.6.0"
    const val VERSION_CODE = 1

    // Mendeley OAuth application client id.
    const val MENDELEY_CLIENT_ID = "YOUR_MENDELEY_CLIENT_ID"
    // Platform variant of this build.
    const val CLIENT_PLATFORM = "windows"

    // GalraTix app id + edition.
    const val GALRATIX_APP_ID = "YOUR_GALRATIX_APP_ID"
    /**
     * Holds the same value as EDITION, but is kept as a separate constant for the analytics
     * edition.
     */
    const val GALRATIX_EDITION = "mendeley"

    const val EDITION = "mendeley"
    /**
     * Unlike DEBUG, these flags are fixed at compile time, so they cannot change at launch.
     */
    const val OBSERVABILITY_DEBUG = false
    const val R8_TEST = false

    // Sentry DSN for error reporting.
    const val SENTRY_DSN = "YOUR_SENTRY_DSN"

    // Public keys for license verification, as "kid:key" entries.
    const val LICENSE_PUBLIC_KEYS = "WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0"

    // Cloud API base URL.
    const val BRADANIA_BASE_URL = "https://cloud.example"
}
