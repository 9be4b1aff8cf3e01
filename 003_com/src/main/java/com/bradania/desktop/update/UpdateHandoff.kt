/*
 * Starts the install step for a verified update package, after first finding the running app's
 * launcher through the jpackage.app-path property. For the Windows and Linux-tarball kinds it
 * builds a helper script with UpdateHelperScripts, writes it beside the artifact and starts it
 * without waiting, passing this process's pid. For a .deb it first runs dpkg through pkexec and
 * waits, and only spawns a relaunch script if that succeeds. Each failure path returns false: no
 * launcher, no parent directory, a failed install, or any exception while writing or starting a
 * process.
 */
package com.bradania.desktop.update

import android.util.Log
import java.io.File
import java.time.LocalDateTime

/**
 * Hands a verified update package to a detached helper script or the platform
 * installer, which swaps it in and relaunches the app after this process exits.
 */
internal object UpdateHandoff : SelfUpdateRunner.Handoff {

    override fun begin(kind: InstallKind, artifact: File): Boolean {
        // A missing property or a path that is not a regular file stops here, before any file is
        // written or process started.
        val launcher = System.getProperty("jpackage.app-path")?.let(::File)
            ?.takeIf { it.isFile } ?: return false
        val pid = ProcessHandle.current().pid()
        // SWAP_STAMP yields a 15-character stamp, 8 date digits, a dash and 6 time digits,
        // computed once and shared by the swap scripts.
        val stamp = LocalDateTime.now().format(SWAP_STAMP)
        // The log sits in the artifact's directory, the same place the helper scripts are written.
        val log = File(artifact.parentFile, HELPER_LOG).absolutePath

        return when (kind) {
            InstallKind.WINDOWS_MSI -> spawnPowerShell(
                dir = artifact.parentFile,
                script = UpdateHelperScripts.windowsMsi(
                    pid = pid, msiPath = artifact.absolutePath,
                    launcherExe = launcher.absolutePath, logPath = log,
                ),
            )
            InstallKind.WINDOWS_PORTABLE -> {
                // The portable install directory is the folder holding the launcher executable
                // itself.
                val installDir = launcher.parentFile ?: return false
                spawnPowerShell(
                    dir = artifact.parentFile,
                    script = UpdateHelperScripts.windowsPortableSwap(
                        pid = pid, zipPath = artifact.absolutePath,
                        installDir = installDir.absolutePath, appName = UpdateArtifacts.APP_NAME,
                        relaunchExe = launcher.name, timestamp = stamp,
                        logPath = log,
                    ),
                )
            }
            InstallKind.LINUX_TAR -> {
                // bin/<launcher> sits one level under the copied-image directory.
                val installDir = launcher.parentFile?.parentFile ?: return false
                // The archive's top-level folder is expected to be named after the Linux package,
                // which is passed as the component to strip.
                spawnSh(
                    dir = artifact.parentFile,
                    script = UpdateHelperScripts.linuxTarSwap(
                        pid = pid, tarGzPath = artifact.absolutePath,
                        installDir = installDir.absolutePath,
                        stripComponent = UpdateArtifacts.LINUX_PACKAGE,
                        launcherName = launcher.name, timestamp = stamp,
                        logPath = log,
                    ),
                )
            }
            InstallKind.LINUX_DEB -> {
                // Install through pkexec + dpkg first, then relaunch via a helper script.
                if (!hasOnPath("pkexec")) return false
                // A failed or refused install returns false before any relaunch script is written.
                if (!installDeb(artifact)) return false
                spawnSh(
                    dir = artifact.parentFile,
                    script = UpdateHelperScripts.linuxRelaunch(
                        pid = pid, launcherPath = launcher.absolutePath,
                    ),
                )
            }
            // Nothing is written or started for an unsupported kind.
            InstallKind.UNSUPPORTED -> false
        }
    }

    /** Writes [script] to a file and launches it fully detached from this JVM. */
    private fun spawnPowerShell(dir: File, script: String): Boolean = runCatching {
        // The fixed name means a helper left from an earlier attempt in that directory is
        // overwritten.
        val file = File(dir, WINDOWS_HELPER)
        file.writeText(script)
        // start() is not awaited, so true means only that PowerShell launched, not that the swap
        // succeeded.
        ProcessBuilder(
            "powershell.exe",
            "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden",
            "-File", file.absolutePath,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        true
    }.getOrDefault(false)

    /**
     * The script is passed to /bin/sh as an argument, and the result of setExecutable is not
     * checked.
     */
    private fun spawnSh(dir: File, script: String): Boolean = runCatching {
        val file = File(dir, LINUX_HELPER)
        file.writeText(script)
        file.setExecutable(true)
        ProcessBuilder("/bin/sh", file.absolutePath)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        true
    }.getOrDefault(false)

    /**
     * A null PATH becomes one empty entry, which is skipped, so the result is false.
     */
    private fun hasOnPath(executable: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparatorChar)
            .any { it.isNotEmpty() && File(it, executable).canExecute() }

    /** Installs the .deb via `pkexec dpkg -i` and waits for it to finish. */
    private fun installDeb(artifact: File): Boolean = runCatching {
        // Merging stderr into stdout lets one read drain both streams.
        val process = ProcessBuilder("pkexec", "dpkg", "-i", artifact.absolutePath)
            .redirectErrorStream(true).start()
        // Drained so the child can never wedge on a full pipe.
        val output = process.inputStream.readAllBytes().decodeToString()
        val exit = process.waitFor()
        // Only the first DPKG_LOG_CHARS characters of dpkg's output are logged.
        if (exit != 0) Log.i("BradaniaUpdate", "pkexec dpkg exited $exit: ${output.take(DPKG_LOG_CHARS)}")
        exit == 0
    }.getOrDefault(false)
}
