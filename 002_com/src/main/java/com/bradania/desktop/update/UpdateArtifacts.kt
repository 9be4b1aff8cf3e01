package com.bradania.desktop.update

import com.bradania.zotero.edition.BradaniaEdition

/**
 * The published artifact filenames and download locations for the downloadable
 * kinds, derived from the current edition.
 */
object UpdateArtifacts {

    /**
     * These are getters, not stored values, so each access reads the edition current at that
     * moment.
     */
    val APP_NAME: String get() = BradaniaEdition.current.desktopAppName
    val LINUX_PACKAGE: String get() = BradaniaEdition.current.linuxPackageName
    val EDITION_DIR: String get() = BradaniaEdition.current.downloadDirectory
    val ARTIFACT_STEM: String get() = BradaniaEdition.current.desktopArtifactStem
    val LINUX_ARTIFACT_STEM: String get() = BradaniaEdition.current.linuxArtifactStem

    /**
     * Download root, without a trailing slash. Overridable via the system
     * property `bradania.update.base`.
     */
    val base: String
        get() = System.getProperty("bradania.update.base")?.trimEnd('/') ?: "https://downloads.example"

    /**
     * Release filename for [kind], or null when the installed build can't be
     * self-updated ([InstallKind.UNSUPPORTED]).
     */
    fun fileName(kind: InstallKind): String? = when (kind) {
        InstallKind.WINDOWS_MSI -> "$ARTIFACT_STEM.msi"
        InstallKind.WINDOWS_PORTABLE -> "$ARTIFACT_STEM-portable.zip"
        // With stem "x", this gives "x-amd64.deb"; the matching signature is "x-amd64.deb.sig".
        InstallKind.LINUX_DEB -> "$LINUX_ARTIFACT_STEM-amd64.deb"
        InstallKind.LINUX_TAR -> "$LINUX_ARTIFACT_STEM-linux-x64.tar.gz"
        InstallKind.UNSUPPORTED -> null
    }

    /** Directory of the platform section that holds [kind]'s artifacts. */
    private fun directoryUrl(kind: InstallKind): String? = when (kind) {
        // Both Windows kinds share one directory, and so share one SHA256SUMS.txt manifest.
        InstallKind.WINDOWS_MSI, InstallKind.WINDOWS_PORTABLE -> "$base/windows/$EDITION_DIR"
        // Both Linux kinds share one directory and manifest.
        InstallKind.LINUX_DEB, InstallKind.LINUX_TAR -> "$base/linux/$EDITION_DIR"
        InstallKind.UNSUPPORTED -> null
    }

    /**
     * UNSUPPORTED has no directory, so this returns null before fileName is consulted; every other
     * kind gets a non-null name.
     */
    fun artifactUrl(kind: InstallKind): String? = directoryUrl(kind)?.let { "$it/${fileName(kind)}" }

    /** Detached signature next to the artifact (`<artifact>.sig`). */
    fun signatureUrl(kind: InstallKind): String? = artifactUrl(kind)?.let { "$it.sig" }

    /** Checksum manifest for the artifact's platform section. */
    fun checksumsUrl(kind: InstallKind): String? = directoryUrl(kind)?.let { "$it/SHA256SUMS.txt" }
}
