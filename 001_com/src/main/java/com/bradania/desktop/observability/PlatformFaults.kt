package com.bradania.desktop.observability

/** Faults the crash reporter recognises, fenced in one place. */
internal object PlatformFaults {

    /**
     * An [UnsupportedOperationException] thrown from `SystemTray.getSystemTray()` with the X11 tray
     * peer ([X11_TRAY_PEER]) on the stack: the desktop offers no system tray.
     */
    fun isX11TrayGone(error: Throwable): Boolean {
        // Any other exception type is never counted as the tray fault, whatever its stack.
        if (error !is UnsupportedOperationException) return false
        val stack = error.stackTrace
        // An empty stack trace can't be placed, so it doesn't match.
        val thrownAt = stack.firstOrNull() ?: return false
        // The top frame must be getSystemTray itself, and the X11 peer may sit anywhere deeper in
        // the stack.
        return thrownAt.className == "java.awt.SystemTray" &&
            thrownAt.methodName == "getSystemTray" &&
            stack.any { it.className.startsWith(X11_TRAY_PEER) }
    }

    /** Compose's failure for a layer laid out after its `RootNodeOwner` was disposed. */
    fun isDisposedRootNodeOwner(error: Throwable): Boolean =
        error is IllegalArgumentException && error.message == DISPOSED_OWNER

    private const val X11_TRAY_PEER = "sun.awt.X11.XTrayIconPeer"
    /**
     * Matched by exact message, so any change in Compose's wording stops the match.
     */
    private const val DISPOSED_OWNER = "RootNodeOwner is already disposed"
}
