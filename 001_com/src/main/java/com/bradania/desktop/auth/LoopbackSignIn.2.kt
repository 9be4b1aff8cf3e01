package com.bradania.desktop.auth

/**
 * Schemes [browse] hands to the outside world unless told otherwise.
 */
val WEB_SCHEMES: Set<String> = setOf("https", "mailto")

/**
 * Whether [url] is a well-formed link whose scheme is one of [allowed].
 *
 * Web links need an authority; other schemes need a non-empty
 * scheme-specific part.
 */
fun browsable(url: String, allowed: Set<String> = WEB_SCHEMES): Boolean {
    // An empty string is never a link.
    if (url.isEmpty()) return false
    // Whitespace or control characters anywhere disqualify the link outright.
    if (url.any { it.isWhitespace() || it.isISOControl() }) return false
    // A string that java.net.URI rejects as malformed counts as not browsable instead of throwing.
    val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return false
    // Schemes are compared lowercased, so "HTTPS:" passes the same check as "https:".
    val scheme = uri.scheme?.lowercase() ?: return false
    if (scheme !in allowed) return false
    return when (scheme) {
        "http", "https" -> !uri.rawAuthority.isNullOrEmpty()
        else -> !uri.rawSchemeSpecificPart.isNullOrEmpty()
    }
}

/**
 * Sends [url] out, and throws before anything else if it should not have.
 */
fun browse(url: String, allowed: Set<String> = WEB_SCHEMES) {
    // Every route below runs only after this check, so a rejected link never reaches a process or
    // the desktop.
    require(browsable(url, allowed)) { "not a link this app opens" }
    // On Linux, hand the link to xdg-open directly; only if that process
    // cannot be started do we fall through to the other routes.
    if (System.getProperty("os.name").lowercase().startsWith("linux")) {
        // The link goes in as its own argument with no shell, so its characters are never
        // interpreted as a command.
        if (runCatching { ProcessBuilder("xdg-open", url).redirectErrorStream(true).start() }.isSuccess) return
    }
    if (java.awt.Desktop.isDesktopSupported() &&
        java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)
    ) {
        java.awt.Desktop.getDesktop().browse(java.net.URI(url))
        return
    }
    // No desktop browse support: use the platform's opener, passing the link
    // as its own argument. Windows has no such fallback here.
    val os = System.getProperty("os.name").lowercase()
    // On Windows with no desktop browse support, the call fails rather than silently doing
    // nothing.
    if (os.startsWith("windows")) throw UnsupportedOperationException("no browser to hand the link to")
    val command = if (os.startsWith("mac")) listOf("open", url)
    else listOf("xdg-open", url)
    ProcessBuilder(command).start()
}
