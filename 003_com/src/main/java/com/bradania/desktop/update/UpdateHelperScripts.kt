/*
 * Builds the text of short PowerShell and POSIX shell scripts that run after the app exits, apply
 * a downloaded update and start the app again. Each builder places caller-supplied paths into a
 * fixed script through psQuote or shQuote, so each path reaches the shell as one single-quoted
 * literal. The portable ZIP and tar builders put a staging folder and a retired folder next to the
 * install folder. They extract into the staging folder, move the live folder aside, then move the
 * new one in, and try to put the old folder back if that fails. Every script first waits for the
 * given process id to exit and ends by deleting itself.
 */
package com.bradania.desktop.update

/**
 * The short helper scripts that outlive the app's exit, one per installed format.
 *
 * Each waits for the running app to exit, installs or swaps the files where
 * needed, and relaunches it.
 */
object UpdateHelperScripts {

    /** A PowerShell single-quoted literal: embedded quotes, typographic single quotes included, are doubled. */
    fun psQuote(value: String): String = "'" + value.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value } + "'"

    /** A POSIX single-quoted literal: embedded quotes close, escape, reopen. */
    fun shQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * The MSI path is wrapped in double quotes before psQuote, so msiexec gets it as one argument
     * even with spaces: C:\a b\x.msi becomes '"C:\a b\x.msi"'. With Continue, a failed install
     * still reaches the log line, the relaunch and the cleanup.
     */
    fun windowsMsi(pid: Long, msiPath: String, launcherPath: String, logPath: String) = """
        |${'$'}ErrorActionPreference = 'Continue'
        |Wait-Process -Id $pid -ErrorAction SilentlyContinue
        |${'$'}m = Start-Process -FilePath 'msiexec.exe' -ArgumentList @('/i', ${psQuote("\"$msiPath\"")}, '/qn', '/norestart') -Wait -PassThru
        |Add-Content -LiteralPath ${psQuote(logPath)} -Value ("msiexec exit " + ${'$'}m.ExitCode) -ErrorAction SilentlyContinue
        |Start-Process -FilePath ${psQuote(launcherPath)}
        |Remove-Item -LiteralPath ${psQuote(msiPath)} -Force -ErrorAction SilentlyContinue
        |Remove-Item -LiteralPath ${'$'}PSCommandPath -Force -ErrorAction SilentlyContinue
        |""".trimMargin()

    /**
     * Stop makes any failing cmdlet inside try jump to catch. Moving the live folder is retried 40
     * times at 500 ms, about 20 seconds, since its files can stay locked briefly after the process
     * exits. The launcher start and cleanup come after try/catch, so they run on success and
     * failure alike.
     */
    fun windowsPortableSwap(
        pid: Long,
        zipPath: String,
        installDir: String,
        appName: String,
        exeName: String,
        stamp: String,
        logPath: String,
    ): String {
        // Splits on the last backslash: C:\Apps\Tool gives parent C:\Apps and base Tool. A path
        // without a backslash gives an empty parent, and require throws before any script is
        // built.
        val parent = installDir.substringBeforeLast('\\', "")
        val base = installDir.substringAfterLast('\\')
        require(parent.isNotEmpty()) { "install folder without a parent: $installDir" }
        // For stamp 7 these are C:\Apps\Tool.new-7 and C:\Apps\Tool.old-7. The ZIP must hold a
        // top-level appName folder that contains exeName.
        val staged = "$parent\\$base.new-$stamp"
        val retired = "$parent\\$base.old-$stamp"
        // Points into installDir, so it starts the new copy after a swap and the old copy after a
        // restore.
        val launcherPath = "$installDir\\$exeName"
        return """
            |${'$'}ErrorActionPreference = 'Stop'
            |Wait-Process -Id $pid -ErrorAction SilentlyContinue
            |function Note(${'$'}m) { Add-Content -LiteralPath ${psQuote(logPath)} -Value ${'$'}m -ErrorAction SilentlyContinue }
            |try {
            |  if (Test-Path -LiteralPath ${psQuote(staged)}) { Remove-Item -LiteralPath ${psQuote(staged)} -Recurse -Force }
            |  Expand-Archive -LiteralPath ${psQuote(zipPath)} -DestinationPath ${psQuote(staged)}
            |  ${'$'}image = Join-Path ${psQuote(staged)} ${psQuote(appName)}
            |  if (-not (Test-Path -LiteralPath (Join-Path ${'$'}image ${psQuote(exeName)}))) { throw 'no launcher in the ZIP' }
            |  ${'$'}moved = ${'$'}false
            |  for (${'$'}i = 0; ${'$'}i -lt 40; ${'$'}i++) {
            |    try { Move-Item -LiteralPath ${psQuote(installDir)} -Destination ${psQuote(retired)} -ErrorAction Stop; ${'$'}moved = ${'$'}true; break }
            |    catch { Start-Sleep -Milliseconds 500 }
            |  }
            |  if (-not ${'$'}moved) { throw 'the app folder is still locked' }
            |  Move-Item -LiteralPath ${'$'}image -Destination ${psQuote(installDir)}
            |  Note 'swapped'
            |} catch {
            |  Note ('failed: ' + ${'$'}_)
            |  if (-not (Test-Path -LiteralPath ${psQuote(installDir)}) -and (Test-Path -LiteralPath ${psQuote(retired)})) {
            |    Move-Item -LiteralPath ${psQuote(retired)} -Destination ${psQuote(installDir)} -ErrorAction SilentlyContinue
            |  }
            |}
            |Start-Process -FilePath ${psQuote(launcherPath)} -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${psQuote(retired)} -Recurse -Force -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${psQuote(staged)} -Recurse -Force -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${psQuote(zipPath)} -Force -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${'$'}PSCommandPath -Force -ErrorAction SilentlyContinue
            |""".trimMargin()
    }

    fun linuxTarSwap(
        pid: Long,
        tarPath: String,
        installRoot: String,
        tarRootName: String,
        launcherName: String,
        stamp: String,
        logPath: String,
    ): String {
        // /opt/tool gives parent /opt. A bare name, or a root directly under / such as /tool,
        // leaves the parent empty and fails require.
        val parent = installRoot.substringBeforeLast('/', "")
        val base = installRoot.substringAfterLast('/')
        require(parent.isNotEmpty()) { "install root without a parent: $installRoot" }
        // The leading dot hides the siblings: /opt/.tool.new-7 and /opt/.tool.old-7.
        val staged = "$parent/.$base.new-$stamp"
        val retired = "$parent/.$base.old-$stamp"
        // The swap runs only if extraction succeeds and tarRootName/bin/launcherName is
        // executable. ok becomes 1 only when both mv steps succeed. The launcher runs in a
        // background subshell, so the script can go on to delete itself.
        return """
            |#!/bin/sh
            |# Quillmark self-update helper: swaps ${shQuote(installRoot)} once the app has exited.
            |note() { echo "${'$'}1" >> ${shQuote(logPath)} 2>/dev/null || true; }
            |while kill -0 $pid 2>/dev/null; do sleep 0.2; done
            |ok=0
            |rm -rf ${shQuote(staged)}
            |mkdir -p ${shQuote(staged)}
            |if tar -xzf ${shQuote(tarPath)} -C ${shQuote(staged)} && [ -x ${shQuote("$staged/$tarRootName/bin/$launcherName")} ]; then
            |  if mv ${shQuote(installRoot)} ${shQuote(retired)}; then
            |    if mv ${shQuote("$staged/$tarRootName")} ${shQuote(installRoot)}; then
            |      ok=1
            |    else
            |      mv ${shQuote(retired)} ${shQuote(installRoot)}
            |    fi
            |  fi
            |fi
            |if [ "${'$'}ok" = 1 ]; then note swapped; else note failed; fi
            |rm -rf ${shQuote(retired)} ${shQuote(staged)}
            |rm -f ${shQuote(tarPath)}
            |(${shQuote("$installRoot/bin/$launcherName")} >/dev/null 2>&1 &)
            |rm -f -- "${'$'}0"
            |""".trimMargin()
    }

    fun linuxRelaunch(pid: Long, launcherPath: String) = """
        |#!/bin/sh
        |# Quillmark self-update helper: relaunches the app once the old one has exited.
        |while kill -0 $pid 2>/dev/null; do sleep 0.2; done
        |(${shQuote(launcherPath)} >/dev/null 2>&1 &)
        |rm -f -- "${'$'}0"
        |""".trimMargin()
}
