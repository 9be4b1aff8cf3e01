package com.bradania.desktop.platform

import android.util.Log
import java.io.File

/**
 * The `bradania-mendeley://` scheme, registered for the current user so that
 * it opens the installed launcher.
 *
 * Only installed builds on Windows register it, and the registration is
 * rewritten only when it does not already point at this build's launcher.
 */
object NotesLinkScheme {

  private const val TAG = "Bradania"

  /** Register the scheme without ever blocking the app it guards. */
  fun registerInBackground() {
    if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return
    // A daemon thread, so a slow or hung reg.exe never keeps the app from exiting.
    Thread({ register() }, "bradania-notes-link-scheme").apply {
      isDaemon = true
    }.start()
  }

  /** True when the registration now points at this build. */
  fun register(): Boolean {
    val launcher = installedLauncher() ?: return false
    // Matching is case-insensitive because Windows paths are, so a registration that differs only
    // in letter case is left as it is.
    if (schemeTarget()?.equals(launcher, ignoreCase = true) == true) return true
    val registration = File.createTempFile("bradania-mendeley-scheme", ".reg")
    return try {
      // reg.exe reads .reg files as UTF-16, and expects its BOM.
      val utf16 = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) +
        registryFile(launcher).toByteArray(Charsets.UTF_16LE)
      registration.writeBytes(utf16)
      val process = ProcessBuilder("reg.exe", "import", registration.absolutePath)
        .redirectErrorStream(true)
        .start()
      process.inputStream.readAllBytes() // keep reg.exe from blocking on a full pipe
      // Only exit code 0 counts as registered; any other code leaves the result false.
      val registered = process.waitFor() == 0
      if (!registered) {
        Log.w(TAG, "could not register the bradania-mendeley scheme")
      }
      registered
    } catch (error: Exception) {
      Log.w(TAG, "could not register the bradania-mendeley scheme: ${error::class.simpleName}")
      false
    } finally {
      // The temp .reg file is deleted whether the import succeeded, failed or threw.
      registration.delete()
    }
  }

  /**
   * What the `.reg` import writes: the scheme under the current user's
   * classes, with its open command running [launcher] on the URI.
   */
  internal fun registryFile(launcher: String): String {
    val scheme = "HKEY_CURRENT_USER\\Software\\Classes\\rectoly-mendeley"
    val lines = listOf(
      "Windows Registry Editor Version 5.00",
      "",
      "[$scheme]",
      "@=${registryValue("URL:Bradania for Mendeley")}",
      "${registryValue("URL Protocol")}=${registryValue("")}",
      "",
      "[$scheme\\shell\\open\\command]",
      "@=${registryValue("\"$launcher\" \"%1\"")}",
      "",
    )
    // Lines are joined with CRLF as Windows expects; the trailing empty entry ends the file with a
    // line break.
    return lines.joinToString("\r\n")
  }

  /**
   * The `.exe` the scheme's registered open command runs, or null when none is
   * registered, it cannot be read, or this is not Windows.
   */
  fun schemeTarget(): String? {
    if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return null
    return runCatching {
        val process = ProcessBuilder(
          "reg.exe",
          "query",
          "HKCU\\Software\\Classes\\rectoly-mendeley\\shell\\open\\command",
          "/ve",
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
        val registered = process.waitFor() == 0
        // Takes the first quoted path ending in .exe from the query output, so the "%1" argument
        // is never matched.
        if (!registered) null else Regex("\"([^\"]+\\.exe)\"", RegexOption.IGNORE_CASE)
          .find(output)?.groupValues?.get(1)
      }
      .getOrNull()
  }

  /** The `.exe` jpackage made the running app from, or null when none was. */
  private fun installedLauncher(): String? {
    if (!BuildMode.isInstalled) return null
    val launcher = System.getProperty("jpackage.app-path") ?: return null
    // Null when the path jpackage reports no longer names an existing file.
    return launcher.takeIf { File(it).isFile }
  }

  /** A `.reg` value is the string between double quotes, and escapes `\` and `"`. */
  private fun registryValue(value: String): String {
    // Backslashes are escaped before quotes; the other order would double the backslashes added
    // for quotes. For example C:\a"b becomes "C:\\a\"b".
    val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
    return "\"$escaped\""
  }
}
