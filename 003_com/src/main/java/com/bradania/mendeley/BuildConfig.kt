package com.bradania.mendeley

import com.bradania.desktop.platform.BuildMode

/**
 * Build-time settings for this edition.
 */
object BuildConfig {
    /**
     * DEBUG is read once, when this object is first loaded, so a later change to the launch mode
     * does not reach it.
     */
    @JvmField
    val DEBUG = BuildMode.debugAtLaunch
    /**
     * VERSION_NAME is shown to people and VERSION_CODE is the number builds are compared by, so
     * they can change independently.
     */
    const val VERSION_NAME = "2.1.2"
    const val VERSION_CODE = 1
    const val MENDELEY_CLIENT_ID = "YOUR_MENDELEY_CLIENT_ID"
    const val CLIENT_PLATFORM = "linux"
    const val GALRATIX_APP_ID = "YOUR_GALRATIX_APP_ID"
    const val EDITION = "mendeley"
    const val GALRATIX_EDITION = "mendeley"
    const val OBSERVABILITY_DEBUG = false
    const val SENTRY_DSN = "YOUR_SENTRY_DSN"
    /** "kid:base64url public key" entries used to verify licences. */
    const val LICENSE_PUBLIC_KEYS = "WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0"
    /** Base URL of the backend. */
    const val BRADANIA_BASE_URL = "https://vendor.example"
}
