package com.bradania.desktop.update

/** Product-owned constants for the in-app update feed. */
internal object UpdateArtifacts {

    // Display name and Linux package name of this edition.
    const val APP_NAME = "Quillmark for Mendeley"
    const val LINUX_PACKAGE = "quillmark-for-mendeley"

    // The path segment this edition's artifacts are filed under.
    const val EDITION_DIR = "mendeley"

    // The shared capitalised stem every artifact filename is built from.
    const val ARTIFACT_STEM = "Quillmark-for-Mendeley"

    /**
     * The system property overrides the default feed; a trailing slash is trimmed so joins never
     * produce a double slash.
     */
    val base: String
        get() = System.getProperty("bradania.update.base")?.trimEnd('/') ?: "https://dl.quillmark.example"

    /** Bare artifact filename for [kind], or null for an unsupported kind. */
    fun fileName(kind: InstallKind): String? = when (kind) {
        InstallKind.WINDOWS_MSI      -> "$ARTIFACT_STEM.msi"
        InstallKind.WINDOWS_PORTABLE -> "$ARTIFACT_STEM-portable.zip"
        InstallKind.LINUX_DEB        -> "$ARTIFACT_STEM-amd64.deb"
        InstallKind.LINUX_TAR        -> "$ARTIFACT_STEM-linux-x64.tar.gz"
        // Returning null here makes every URL builder below return null for an unsupported kind.
        InstallKind.UNSUPPORTED      -> null
    }

    /**
     * Both Windows kinds share one directory and both Linux kinds another, so one manifest covers
     * each pair.
     */
    private fun directoryUrl(kind: InstallKind): String? = when (kind) {
        InstallKind.WINDOWS_MSI, InstallKind.WINDOWS_PORTABLE -> "$base/windows/$EDITION_DIR"
        InstallKind.LINUX_DEB, InstallKind.LINUX_TAR          -> "$base/linux/$EDITION_DIR"
        InstallKind.UNSUPPORTED                               -> null
    }

    /** Artifact URL for [kind], or null for an unsupported kind. */
    fun artifactUrl(kind: InstallKind): String? = directoryUrl(kind)?.let { "$it/${fileName(kind)}" }

    /** Detached signature URL for [kind]. */
    fun signatureUrl(kind: InstallKind): String? = artifactUrl(kind)?.let { "$it.sig" }

    /** The `SHA256SUMS.txt` manifest beside [kind]'s artifact. */
    fun checksumsUrl(kind: InstallKind): String? = directoryUrl(kind)?.let { "$it/SHA256SUMS.txt" }
}
