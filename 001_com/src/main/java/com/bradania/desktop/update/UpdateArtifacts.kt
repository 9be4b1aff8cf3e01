package com.bradania.desktop.update

/**
 * The per-OS installer artifact naming scheme + the download-base URL, so the runner can compute
 * the installer / signature / manifest / SHA256SUMS URLs to fetch.
 */
internal object UpdateArtifacts {

    /** The public app name. */
    const val APP_NAME = "Bradania for Mendeley"

    /** The Linux package name. */
    const val LINUX_PACKAGE = "bradania-for-mendeley"

    /** The update-channel path segment for this edition. */
    const val EDITION_DIR = "mendeley"

    /** The filename stem shared by the installer artifacts. */
    const val ARTIFACT_STEM = "Bradania-for-Mendeley"

    /**
     * Download-base URL. Overridable via the `bradania.update.base` system property (trailing
     * slashes are trimmed); otherwise the default is used.
     */
    val base: String
        get() = System.getProperty("bradania.update.base")?.trimEnd('/') ?: "https://downloads.example"

    /** The artifact filename (per OS), or null for an unsupported install. */
    fun fileName(kind: InstallKind): String? = when (kind) {
        // Each name is the stem plus a per-OS suffix, e.g. Bradania-for-Mendeley-portable.zip for
        // the portable Windows build.
        InstallKind.WINDOWS_MSI -> "$ARTIFACT_STEM.msi"
        InstallKind.WINDOWS_PORTABLE -> "$ARTIFACT_STEM-portable.zip"
        InstallKind.LINUX_DEB -> "$ARTIFACT_STEM-amd64.deb"
        InstallKind.LINUX_TAR -> "$ARTIFACT_STEM-linux-x64.tar.gz"
        InstallKind.UNSUPPORTED -> null
    }

    /** The channel directory for the OS, or null for an unsupported install. */
    private fun directoryUrl(kind: InstallKind): String? = when (kind) {
        // Both Windows kinds share one channel directory and both Linux kinds another, so they
        // also share one SHA256SUMS.txt.
        InstallKind.WINDOWS_MSI, InstallKind.WINDOWS_PORTABLE -> "$base/windows/$EDITION_DIR"
        InstallKind.LINUX_DEB, InstallKind.LINUX_TAR -> "$base/linux/$EDITION_DIR"
        InstallKind.UNSUPPORTED -> null
    }

    /** The artifact download URL, or null for an unsupported install. */
    fun artifactUrl(kind: InstallKind): String? {
        // fileName is non-null here because directoryUrl already returned null for UNSUPPORTED.
        val dir = directoryUrl(kind) ?: return null
        return "$dir/${fileName(kind)}"
    }

    /** Detached `.sig` for the installer. */
    fun signatureUrl(kind: InstallKind): String? = artifactUrl(kind)?.let { "$it.sig" }

    /** The signed `.manifest.json` for the installer. */
    fun manifestUrl(kind: InstallKind): String? = artifactUrl(kind)?.let { "$it.manifest.json" }

    /** The `SHA256SUMS.txt` in the artifact's channel directory. */
    fun checksumsUrl(kind: InstallKind): String? = directoryUrl(kind)?.let { "$it/SHA256SUMS.txt" }
}
