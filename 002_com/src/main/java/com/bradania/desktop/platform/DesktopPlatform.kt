package com.bradania.desktop.platform

import android.content.Context
import com.bradania.zotero.edition.BradaniaEdition
import java.io.File

/**
 * The desktop platform shim: the small set of things that differ between the platforms.
 *
 * Keeping them in one object keeps the divergence small, grep-able, and in one place.
 */
object DesktopPlatform {

    enum class Os { WINDOWS, MACOS, LINUX }

    /** Detected from the JVM's `os.name`. */
    val os: Os = System.getProperty("os.name").lowercase().let {
        // Matched against the lowercased name by prefix, so any "Windows …" or "Mac OS X" variant
        // counts; every other name, BSDs included, falls through to LINUX.
        when {
            it.startsWith("windows") -> Os.WINDOWS
            it.startsWith("mac") -> Os.MACOS
            else -> Os.LINUX
        }
    }

    /** Normalised `os.arch`; unknown architectures are passed through unchanged. */
    val arch: String = System.getProperty("os.arch").lowercase().let {
        // Only the lowercased value is compared; the fallback returns the raw property, so an
        // unknown architecture keeps its original case.
        when (it) {
            "x86_64", "amd64" -> "x64"
            "aarch64", "arm64" -> "arm64"
            else -> System.getProperty("os.arch")
        }
    }

    /** The folder name used for this machine's platform. */
    val osFolder: String
        get() = osFolderOf(os)

    fun osFolderOf(os: Os): String = when (os) {
        Os.WINDOWS -> "windows"
        Os.MACOS -> "macos"
        Os.LINUX -> "linux"
    }

    /** True on a Linux box with the Rockchip EBC (e-ink) kernel module loaded. */
    val isEinkPanel: Boolean by lazy {
        // Lazy, so the filesystem is probed once, on first use, and never on other operating
        // systems.
        os == Os.LINUX && File("/sys/module/rockchip_ebc").exists()
    }

    // ─── Paths ────────────────────────────────────────────────────────────────────

    /** Where working data lives; the `bradania.dataDir` system property overrides the default. */
    val dataDir: File by lazy {
        // An explicit override wins over every platform default and is created as given, with no
        // edition folder appended.
        val override = System.getProperty("bradania.dataDir")
        if (override != null) {
            File(override).also { OwnerOnly.createDirectories(it) }
        } else {
            defaultDataDir(
                os = os,
                home = File(System.getProperty("user.home")),
                edition = BradaniaEdition.current,
            ).also { OwnerOnly.createDirectories(it) }
        }
    }

    /**
     * The desktop context. Everything is stored under [dataDir], with preferences sealed by
     * [SealedPreferences].
     */
    val context: Context by lazy {
        // Touching the context forces dataDir, so the directory is created before any storage is
        // used.
        Context(dataDir, SealedPreferences, SealedPreferences.names)
    }

    /**
     * Pure path derivation, factored out of the lazy `dataDir` so it can be tested against
     * fabricated inputs. Windows prefers [env] `LOCALAPPDATA`, Linux prefers `XDG_DATA_HOME`,
     * each falling back to the conventional folder under [home].
     */
    fun defaultDataDir(
        os: Os,
        home: File,
        edition: BradaniaEdition,
        env: (String) -> String? = System::getenv,
    ): File = when (os) {
        // A set LOCALAPPDATA is used as-is; only when it is absent does the path fall back to
        // AppData/Local under home.
        Os.WINDOWS ->
            File(env("LOCALAPPDATA") ?: File(home, "AppData/Local").path, edition.desktopDataDirName)
        Os.MACOS ->
            File(home, "Library/Application Support/${edition.desktopDataDirName}")
        // Linux uses linuxDataDirName rather than desktopDataDirName, so the folder name may
        // differ from the other two platforms.
        Os.LINUX ->
            File(env("XDG_DATA_HOME") ?: File(home, ".local/share").path, edition.linuxDataDirName)
    }
}
