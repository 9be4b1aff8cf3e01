package com.bradania.desktop.ui

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ui.SupportLinks

/**
 * The version of the Terms the user has accepted. It is opaque and compared for
 * equality only, so when the published version changes a previously-accepting
 * user is routed to a re-consent screen (see [gate]). The value is never parsed
 * as a date.
 */
object LegalTerms {

    /** The published licence version currently in force. */
    const val CURRENT_VERSION = "2026-09-17"

    /** True when [acceptedVersion] is the published [current] version. */
    fun isCurrent(acceptedVersion: String?, current: String = CURRENT_VERSION): Boolean =
        acceptedVersion == current

    /**
     * The three possible launch outcomes, one per screen the app can start on.
     */
    enum class Gate { WELCOME, RECONSENT, OPEN }

    /**
     * The launch gate, in precedence order:
     * first-time users see the Welcome screen; a returning user whose
     * accepted version is no longer [current] is routed to a re-consent screen
     * before anything proceeds; otherwise the app opens.
     */
    fun gate(
        welcomeDone: Boolean,
        acceptedVersion: String?,
        current: String = CURRENT_VERSION,
    ): Gate = when {
        // Welcome takes precedence, so a first-time user is never sent to re-consent even when
        // acceptedVersion is null or stale.
        !welcomeDone -> Gate.WELCOME
        // A null acceptedVersion never equals current, so a returning user with no recorded
        // acceptance lands here.
        !isCurrent(acceptedVersion, current) -> Gate.RECONSENT
        else -> Gate.OPEN
    }

    // Language-aware legal URLs, all resolved through SupportLinks.

    val termsUrl: String get() = SupportLinks.termsUrl(Strings.locale)

    /**
     * Each URL is a getter, so it follows the locale in force at the time it is read.
     */
    val privacyUrl: String get() = SupportLinks.privacyUrl(Strings.locale)

    val refundUrl: String get() = SupportLinks.refundUrl(Strings.locale)

    val tokushohoUrl: String get() = SupportLinks.tokushohoUrl(Strings.locale)
}

// Opens a legal page in the default browser.
fun openLegalPage(url: String) {
    // The url is passed through unchanged; no check is made here.
    openUrlInBrowser(url)
}
