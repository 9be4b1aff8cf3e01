/*
 * Keeps a shared folder where each edition records a JSON app file and, optionally, an owner
 * licence file, so editions can see which others are installed and what licences they hold. All
 * writes go through a private helper that creates and narrows the folder, stages the text in a
 * temporary file beside the target and swaps it in with AtomicFiles.replace. Write failures are
 * logged, not thrown. Reads list the folder, pick files by name pattern and skip licences that are
 * unreadable or blank. The companion resolves the shared folder once, from system properties or a
 * per-OS default.
 */
package com.bradania.desktop.family

import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.OwnerOnly
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class DesktopFamilyFolder(
    val dir: File
){

    fun writeApp(edition: String, version: String, now: Instant =
        Instant.now()) {
        // The time is stored in ISO-8601 form from Instant.toString, and this file is written
        // without owner-only permissions.
        val record = JSONObject()
            .put("edition", edition)
            .put("version", version)
            .put("writtenAt", now.toString())
        write(appFile(edition), record.toString(), ownerOnly = false)
    }

    fun syncOwner(edition: String, license: String?) {
        val file = ownerFile(edition)
        // A null licence means the file should be removed; a failed delete is only logged.
        if (license == null) {
            if (file.exists() && !file.delete())
                Log.w(TAG, "owner licence not removed")
            return
        }

        // Skips the write when the stored text equals the licence exactly, untrimmed; a failed
        // read counts as different and rewrites the file.
        if (file.isFile && runCatching { file.readText() }.getOrNull() == license)
            return

        write(file, license, ownerOnly = true)
    }

    /**
     * The captured group is the edition. Names that do not match the whole pattern, such as
     * uppercase ones, are ignored, and a null listing gives an empty set.
     */
    fun installedEditions(): Set<String> =
        dir.listFiles().orEmpty().mapNotNull { file ->
            APP.matchEntire(file.name)?.groupValues?.get(1)
        }.toSet()

    // Editions listed in `order` come first, in that order; the rest follow alphabetically.
    fun otherOwnerLicenses(current: String, order: List<String> = emptyList()): List<String> =
        dir.listFiles().orEmpty().mapNotNull { file ->
            val code = OWNER.matchEntire(file.name)?.groupValues?.get(1) ?: return@mapNotNull null
            // Codes missing from order rank as Int.MAX_VALUE and sort by name, so order [b] with
            // codes a, b, c gives b, a, c. Unreadable or blank licences are then dropped, so fewer
            // strings than codes may come back.
            if (code == current) null else code
        }.sortedWith(compareBy({ order.indexOf(it).let { rank ->
            if (rank < 0) Int.MAX_VALUE else rank } }, { it })).mapNotNull { code ->
                runCatching { ownerFile(code).readText().trim() }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() } }

    /**
     * Reads the licence in the check subfolder; a missing file, a read failure or blank text all
     * give null.
     */
    fun checkOwnerLicense(): String? =
        runCatching {
            checkOwnerFile().takeIf { it.isFile }?.readText()?.trim()
        }.getOrNull()?.takeIf { it.isNotEmpty() }

    fun checkOwnerFile(): File =
        File(File(dir, CHECK_DIR), "owner-check.license")

    fun appFile(edition: String): File =
        File(dir, "app-$edition.json")

    fun ownerFile(edition: String): File =
        File(dir, "owner-$edition.license")

    fun keepPrivate(): Boolean {
        OwnerOnly.createDirectories(dir)
        return OwnerOnly.narrowDirectory(dir)
    }

    private fun write(target: File, text: String, ownerOnly: Boolean) {
        runCatching {
            // The returned narrowing result is not checked, so the write goes ahead either way.
            keepPrivate()
            val directory = dir.toPath()
            val posix = OwnerOnly.posix(directory)
            // On POSIX file systems an owner-only licence gets its permissions when the temporary
            // file is created, so the text never sits in a wider-readable file.
            val attributes = if (ownerOnly && posix)
                arrayOf(PosixFilePermissions.asFileAttribute(OwnerOnly.FILE))
            else emptyArray()
            // The leading dot keeps staging names from matching the app and owner patterns.
            val staging = Files.createTempFile(
                directory, ".${target.name}", ".tmp",
                *attributes)
            try {
                Files.write(staging, text.toByteArray())
                if (!AtomicFiles.replace(staging.toFile(), target))
                    throw IOException("${target.name} not replaced")
            } finally {
                // Removes the staging file if the replace failed or threw.
                Files.deleteIfExists(staging)
            }
            if (ownerOnly && posix)
                Files.setPosixFilePermissions(target.toPath(), OwnerOnly.FILE)
        }.onFailure { failure ->
            Log.w(TAG, "family folder: ${target.name} not written (" +
                    failure::class.simpleName + ")")
        }
    }

    companion object {
        private const val TAG = "BradaniaFamily"
        private const val CHECK_DIR = "check"

        private val APP = Regex("app-([a-z0-9]+)\\.json")
        private val OWNER = Regex("owner-([a-z0-9]+)\\.license")

        /**
         * Resolved once on first use: bradania.familyDir, then family-shared under
         * bradania.dataDir, then the OS default.
         */
        val current: DesktopFamilyFolder by lazy {
            val dir = System.getProperty("bradania.familyDir")?.let(::File)
                ?: System.getProperty("bradania.dataDir")?.let { File(it, "family-shared") }
                ?: location(DesktopPlatform.os, File(System.getProperty("user.home")))
            DesktopFamilyFolder(dir)
        }

        /**
         * Blank variables fall back to home, so Windows without APPDATA gives
         * home/AppData/Roaming/Bradania/family.
         */
        fun location(
            os: DesktopPlatform.Os,
            home: File,
            env: (String) -> String? = System::getenv
        ): File = when (os) {
            DesktopPlatform.Os.WINDOWS -> {
                val appData = env("APPDATA")?.takeIf { it.isNotBlank() }
                    ?: File(home, "AppData/Roaming").path
                File(File(appData, "Bradania"), "family")
            }
            DesktopPlatform.Os.MACOS ->
                File(home, "Library/Application Support/Bradania/family")
            DesktopPlatform.Os.LINUX -> {
                val base = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                    ?: File(home, ".local/share").path
                File(File(base, "bradania"), "family")
            }
        }
    }
}
