package com.bradania.desktop.platform

import android.content.Context
import java.io.File

/**
 * Host facts for the desktop install: OS, architecture, the data directory and the [Context]
 * the shared data layer works through.
 */
object DesktopPlatform {
    /** Host operating system. */
    enum class Os { WINDOWS, MACOS, LINUX }

    /**
     * Any os.name not starting with "windows" or "mac" is treated as Linux, so other Unix hosts
     * take the Linux paths.
     */
    val os: Os = run {
        val name = System.getProperty("os.name").lowercase()
        when {
            name.startsWith("windows") -> Os.WINDOWS
            name.startsWith("mac") -> Os.MACOS
            else -> Os.LINUX
        }
    }

    /**
     * Aliases are folded so both JVM spellings of one architecture pick the same native folder; an
     * unknown value passes through with its original case.
     */
    val arch: String = when (System.getProperty("os.arch").lowercase()) {
        "aarch64", "arm64" -> "arm64"
        "x86_64", "amd64" -> "x64"
        else -> System.getProperty("os.arch")
    }

    /** The directory name used to select vendored native libraries at runtime. */
    val osFolder: String get() = osFolderOf(os)

    fun osFolderOf(os: Os): String = when (os) {
        Os.WINDOWS -> "windows"
        Os.MACOS -> "macos"
        Os.LINUX -> "linux"
    }

    /** Whether this host is a Linux e-ink panel, detected from the `rockchip_ebc` kernel module. */
    val isEinkPanel: Boolean by lazy {
        os == Os.LINUX && File("/sys/module/rockchip_ebc").exists()
    }

    /** The app's data directory, created through [OwnerOnly]. Honours `-Drectoly.dataDir`. */
    val dataDir: File by lazy {
        // The system property wins over every OS default; the environment variables are used only
        // when set, else a path under the home directory.
        val dir = System.getProperty("bradania.dataDir")?.let(::File) ?: run {
            val home = File(System.getProperty("user.home"))
            when (os) {
                Os.WINDOWS -> File(System.getenv("LOCALAPPDATA") ?: File(home, "AppData/Local").path, "Bradania")
                Os.MACOS -> File(home, "Library/Application Support/Bradania")
                Os.LINUX -> File(System.getenv("XDG_DATA_HOME") ?: File(home, ".local/share").path, "bradania")
            }
        }
        // Runs once inside the lazy block, so the directory exists before any caller receives it.
        OwnerOnly.createDirectories(dir)
        dir
    }

    /** The [Context] handed to the shared data layer, created on first access. */
    val context: Context by lazy {
        // First access also forces dataDir, creating the data directory as a side effect.
        Context(dataDir, SealedPreferences, SealedPreferences.names)
    }
}
