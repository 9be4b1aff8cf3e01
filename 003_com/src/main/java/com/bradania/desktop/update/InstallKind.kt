package com.bradania.desktop.update

import com.bradania.desktop.platform.DesktopPlatform

/**
 * How the running copy was installed — decides whether "update now" can hand off to an installer
 * at all. The jpackage launcher sets `jpackage.app-path` to the launcher executable path, which is
 * what this classifies:
 *
 * - WINDOWS_MSI — the launcher sits directly in LOCALAPPDATA\Programs\<app name>, the MSI's
 *   per-user install directory;
 * - WINDOWS_PORTABLE — any other Windows location;
 * - LINUX_DEB — the package's fixed /opt/bradania-for-mendeley/bin layout;
 * - LINUX_TAR — any other Linux bin/ layout outside /opt;
 * - UNSUPPORTED — no verifiable install shape at all: macOS, non-x64 architectures, an opt/ path
 *   that isn't the package's own, a Linux path without the bin/ layout, a missing/blank app-path,
 *   or a path too short to classify.
 */
enum class InstallKind {
    WINDOWS_MSI,
    WINDOWS_PORTABLE,
    LINUX_DEB,
    LINUX_TAR,
    UNSUPPORTED,
    ;

    companion object {
        /**
         * Detects the install kind of the running copy. Without a `jpackage.app-path` property the
         * result is UNSUPPORTED.
         */
        fun detect(): InstallKind = decide(
            os = DesktopPlatform.os,
            arch = DesktopPlatform.arch,
            launcherPath = System.getProperty("jpackage.app-path"),
            localAppData = System.getenv("LOCALAPPDATA"),
            appName = "Bradania for Mendeley",
            linuxPackageName = "bradania-for-mendeley",
        )

        fun decide(
            os: DesktopPlatform.Os,
            arch: String,
            launcherPath: String?,
            localAppData: String?,
            appName: String,
            linuxPackageName: String,
        ): InstallKind {
            // A null, empty or blank launcher path ends detection here, before the OS is even
            // looked at.
            val path = launcherPath?.takeIf { it.isNotBlank() } ?: return InstallKind.UNSUPPORTED
            val segs = path.segments()
            // A path with nothing above the file name is no install shape at all.
            if (segs.size < 2) return InstallKind.UNSUPPORTED
            // Only x64 installs are updatable.
            if (arch != "x64") return InstallKind.UNSUPPORTED
            return when (os) {
                DesktopPlatform.Os.MACOS -> InstallKind.UNSUPPORTED

                DesktopPlatform.Os.WINDOWS -> {
                    // The launcher's parent directory must equal LOCALAPPDATA\Programs\<appName>
                    // exactly, segment by segment, ignoring case: a nested subfolder or a missing
                    // LOCALAPPDATA gives WINDOWS_PORTABLE.
                    val appDir = segs.dropLast(1)
                    val msiDir = localAppData?.segments()?.plus(listOf("Programs", appName))
                    if (msiDir != null && appDir.size == msiDir.size &&
                        appDir.zip(msiDir).all { (a, b) -> a.equals(b, ignoreCase = true) }
                    ) {
                        InstallKind.WINDOWS_MSI
                    } else {
                        InstallKind.WINDOWS_PORTABLE
                    }
                }

                DesktopPlatform.Os.LINUX -> {
                    // Needs at least root, bin and the file name; e.g.
                    // /opt/bradania-for-mendeley/bin/app splits to [opt, bradania-for-mendeley, bin,
                    // app], and dropping the last two leaves the root.
                    if (segs.size < 3 || segs[segs.size - 2] != "bin") {
                        // Not the bin/ layout at all.
                        InstallKind.UNSUPPORTED
                    } else {
                        val root = segs.dropLast(2)
                        val debRoot = listOf("opt", linuxPackageName)
                        // The exact package root must be tested before the general opt check, or
                        // the package's own install would be reported as UNSUPPORTED.
                        when {
                            // Exactly the package's own directory.
                            root == debRoot -> InstallKind.LINUX_DEB
                            // Other /opt installs belong to some other installer.
                            root.firstOrNull() == "opt" -> InstallKind.UNSUPPORTED
                            else -> InstallKind.LINUX_TAR
                        }
                    }
                }
            }
        }

        /**
         * Splits on both slash kinds and drops empty parts, so leading, doubled or trailing
         * separators and drive letters such as C: become plain segments.
         */
        private fun String.segments(): List<String> =
            split('/', '\\').filter { it.isNotEmpty() }
    }
}
