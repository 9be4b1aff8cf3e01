package com.bradania.desktop.update

import android.util.Log
import java.io.File
import java.time.LocalDateTime

/**
 * Performs the swap-and-relaunch handoff for a downloaded installer, per the
 * `SelfUpdateRunner` contract. All platform-specific work lives here.
 *
 *  - Windows portable: a PowerShell helper swaps the zip into the install dir.
 *  - Windows MSI: a PowerShell helper runs the installer.
 *  - Linux .deb: install via pkexec, then relaunch by absolute path.
 *  - Linux .tar.gz: a shell helper swaps the tarball into the install dir.
 *
 * Returns true once a handoff is in flight.
 */
internal object UpdateHandoff : SelfUpdateRunner.Handoff {

    override fun begin(kind: InstallKind, artifact: File): Boolean {
        // The installed launcher to replace/relaunch — jpackage-set, present only
        // in the installed (non-dev) build.
        val launcher = System.getProperty("jpackage.app-path")?.let(::File) ?: return false
        // A missing or non-file launcher path means there is nothing to replace or relaunch.
        if (!launcher.isFile) return false

        // The helpers receive this process's pid, so the swap or relaunch can be keyed to this
        // process.
        val pid = ProcessHandle.current().pid()
        val stamp = LocalDateTime.now().format(SWAP_STAMP)
        // The log is written beside the artifact, in the same directory as the helper script.
        val log = File(artifact.parentFile, "update.log").absolutePath

        return when (kind) {
            InstallKind.WINDOWS_PORTABLE -> {
                spawnPowerShell(
                    artifact.parentFile,
                    UpdateHelperScripts.windowsPortableSwap(
                        pid = pid,
                        zipPath = artifact.absolutePath,
                        installDir = launcher.parentFile?.absolutePath ?: return false,
                        appName = UpdateArtifacts.APP_NAME,
                        exeName = launcher.name,
                        stamp = stamp,
                        logPath = log,
                    ),
                )
            }

            InstallKind.WINDOWS_MSI -> spawnPowerShell(
                artifact.parentFile,
                UpdateHelperScripts.windowsMsi(
                    pid = pid,
                    msiPath = artifact.absolutePath,
                    launcherPath = launcher.absolutePath,
                    logPath = log,
                ),
            )

            // Linux .deb: install through the package manager via pkexec; without
            // pkexec, or if the install fails, no handoff happens.
            InstallKind.LINUX_DEB -> {
                // Both checks return false with nothing spawned, so the running app keeps going
                // unchanged.
                if (!hasPkexec()) return false
                // The package is installed synchronously while this process is still running; the
                // helper only relaunches afterwards.
                if (!installDeb(artifact)) return false
                spawnSh(artifact.parentFile, UpdateHelperScripts.linuxRelaunch(pid, launcher.absolutePath))
            }

            // Linux .tar.gz: the install root is two levels above the launcher.
            InstallKind.LINUX_TAR -> {
                // With a launcher at <root>/bin/app, this resolves to <root>; a launcher too near
                // the filesystem root makes the handoff fail.
                val installDir = launcher.parentFile?.parentFile ?: return false
                spawnSh(
                    artifact.parentFile,
                    UpdateHelperScripts.linuxTarSwap(
                        pid = pid,
                        tarPath = artifact.absolutePath,
                        installRoot = installDir.absolutePath,
                        tarRootName = UpdateArtifacts.LINUX_PACKAGE,
                        launcherName = launcher.name,
                        stamp = stamp,
                        logPath = log,
                    ),
                )
            }

            InstallKind.UNSUPPORTED -> false
        }
    }

    /** Write the PowerShell [script] under [dir] and launch it hidden. */
    private fun spawnPowerShell(dir: File, script: String): Boolean = runCatching {
        // A fixed name means each handoff overwrites any helper left from an earlier attempt.
        val helper = File(dir, "bradania-update.ps1").apply { writeText(script) }
        ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-File", helper.absolutePath,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // true only means the helper process started, not that the swap succeeded; any exception
        // while writing or starting yields false.
        true
    }.getOrDefault(false)

    /** Write the POSIX [script] under [dir] and launch it in the background. */
    private fun spawnSh(dir: File, script: String): Boolean = runCatching {
        val helper = File(dir, "bradania-update.sh").apply {
            writeText(script)
            // The script is run through /bin/sh explicitly, so it still runs if setting the
            // executable bit fails.
            setExecutable(true)
        }
        ProcessBuilder("/bin/sh", helper.absolutePath)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        true
    }.getOrDefault(false)

    private fun hasPkexec(): Boolean {
        // An unset PATH becomes empty, so no directory matches and the check reports false.
        val path = System.getenv("PATH") ?: ""
        return path.split(File.pathSeparatorChar)
            .any { it.isNotEmpty() && File(it, "pkexec").canExecute() }
    }

    private fun installDeb(artifact: File): Boolean = runCatching {
        val process = ProcessBuilder("pkexec", "dpkg", "-i", artifact.absolutePath)
            .redirectErrorStream(true)
            .start()
        // Output is drained before waitFor so a full pipe cannot block dpkg; stderr is merged into
        // this same stream.
        val output = process.inputStream.readAllBytes().decodeToString()
        val status = process.waitFor()
        if (status != 0) {
            // Only the first 500 characters are logged to keep the entry short.
            Log.i("BradaniaUpdate", "pkexec dpkg exited $status: ${output.take(500)}")
        }
        status == 0
    }.getOrDefault(false)
}
