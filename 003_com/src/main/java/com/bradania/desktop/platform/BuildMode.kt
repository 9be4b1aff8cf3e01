package com.bradania.desktop.platform

/**
 * How this copy runs, decided once at launch: from an installed app image (the jpackage launcher
 * sets `jpackage.app-path`) or from a development build.
 */
object BuildMode {
    /** Started by the installed launcher. */
    val isInstalled: Boolean = !System.getProperty("jpackage.app-path").isNullOrBlank()

    /** A development run counts as a debug build. */
    val debugAtLaunch: Boolean = !isInstalled
}
