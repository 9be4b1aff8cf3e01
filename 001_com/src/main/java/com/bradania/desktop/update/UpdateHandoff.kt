package com.bradania.desktop.update

import android.util.Log
import java.io.File
import java.time.LocalDateTime

/**
 * Hands the downloaded, verified installer off to a detached helper script from
 * [UpdateHelperScripts], run by `powershell.exe` on Windows or `/bin/sh` on Linux. Returns false
 * when the handoff can't be started.
 */
object UpdateHandoff : SelfUpdateRunner.Handoff {

    // Absolute path to polkit's pkexec.
    const val PKEXEC = "/usr/bin/pkexec"

    override fun begin(kind: InstallKind, artifact: File, signed: UpdateSignature.Signed): Boolean {
        // Without the packaged launcher path there is nothing to relaunch after the install, so
        // the handoff is refused.
        val launcherPath = System.getProperty("jpackage.app-path") ?: return false
        val launcher = File(launcherPath)
        if (!launcher.isFile) return false
        // The helper scripts receive this process's pid.
        val pid = ProcessHandle.current().pid()
        val workDir = artifact.parentFile
        // The timestamp is passed to the swap scripts, taken once so both swap variants use the
        // same value format.
        val stamp = LocalDateTime.now().format(SWAP_STAMP)
        // The helper scripts log to update.log next to the artifact.
        val logPath = File(workDir, "update.log").absolutePath
        return when (kind) {
            InstallKind.WINDOWS_MSI -> {
                spawnPowerShell(
                    workDir,
                    UpdateHelperScripts.windowsMsi(pid, artifact.absolutePath, launcher.absolutePath, logPath),
                )
            }
            InstallKind.WINDOWS_PORTABLE -> {
                // The portable install is the launcher's directory.
                val installDir = launcher.parentFile ?: return false
                spawnPowerShell(
                    workDir,
                    UpdateHelperScripts.windowsPortableSwap(
                        pid,
                        artifact.absolutePath,
                        installDir.absolutePath,
                        UpdateArtifacts.APP_NAME,
                        launcher.name,
                        stamp,
                        logPath,
                    ),
                )
            }
            InstallKind.LINUX_TAR -> {
                // The install root is two levels above the launcher.
                val installRoot = launcher.parentFile?.parentFile ?: return false
                spawnSh(
                    workDir,
                    UpdateHelperScripts.linuxTarSwap(
                        pid = pid,
                        tarPath = artifact.absolutePath,
                        installRoot = installRoot.absolutePath,
                        tarRootName = UpdateArtifacts.LINUX_PACKAGE,
                        launcherName = launcher.name,
                        stamp = stamp,
                        logPath = logPath,
                    ),
                )
            }
            InstallKind.LINUX_DEB -> {
                // Install in the foreground under pkexec, then relaunch via the helper.
                if (!File(PKEXEC).canExecute()) return false
                // The .deb install runs in the foreground and must succeed before the relaunch
                // helper is spawned; on failure the app keeps running.
                if (!installDeb(artifact, signed)) return false
                spawnSh(workDir, UpdateHelperScripts.linuxRelaunch(pid, launcher.absolutePath))
            }
            InstallKind.UNSUPPORTED -> false
        }
    }

    private fun spawnPowerShell(workDir: File, script: String): Boolean = try {
        val ps1 = File(workDir, "bradania-update.ps1")
        // The script is written next to the artifact and overwrites any earlier one; a write
        // failure lands in the catch and returns false.
        ps1.writeText(script)
        ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
            "-File", ps1.absolutePath,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // True only means the helper process started, not that the update succeeded; its output is
        // discarded and progress goes to update.log.
        true
    } catch (t: Throwable) {
        false
    }

    private fun spawnSh(workDir: File, script: String): Boolean = try {
        val sh = File(workDir, "bradania-update.sh")
        sh.writeText(script)
        // Marked executable, though it is run through /bin/sh, which does not need the bit.
        sh.setExecutable(true)
        ProcessBuilder("/bin/sh", sh.absolutePath)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        true
    } catch (t: Throwable) {
        false
    }

    /**
     * The argv to install a downloaded+verified `.deb` under polkit. The verified values reach
     * the helper as arguments, not interpolated into the script text.
     */
    internal fun debInstallCommand(artifact: File, signed: UpdateSignature.Signed): List<String> =
        listOf(
            PKEXEC, "/bin/sh", "-c", UpdateHelperScripts.linuxDebInstall(), "bradania-update",
            artifact.absolutePath, signed.sha256, signed.bytes.toString(),
        )

    /** Install the verified `.deb` under polkit and wait for its exit code. */
    private fun installDeb(artifact: File, signed: UpdateSignature.Signed): Boolean = try {
        // stderr is merged into stdout so a single read drains everything and the child cannot
        // block on a full error pipe before waitFor.
        val p = ProcessBuilder(debInstallCommand(artifact, signed)).redirectErrorStream(true).start()
        val output = p.inputStream.readAllBytes().decodeToString()
        val code = p.waitFor()
        if (code != 0) {
            // Output is cut to 500 characters to keep the log line bounded.
            Log.i("BradaniaUpdate", "pkexec dpkg exited $code: ${output.take(500)}")
        }
        code == 0
    } catch (t: Throwable) {
        false
    }
}
