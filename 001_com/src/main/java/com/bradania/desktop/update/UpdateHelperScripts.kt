package com.bradania.desktop.update

/**
 * The detached scripts that finish an update once the running app has exited. Building them here
 * keeps them as small pure functions that can be reviewed and unit-tested.
 *
 * Each takes a [Long] PID, so a caller cannot smuggle shell syntax into the `wait` loop.
 */
internal object UpdateHelperScripts {

    /**
     * Windows `.msi`: wait for the app, run `msiexec /i` quietly, log its exit code to [logPath], then
     * relaunch the installed app and remove the `.msi` and the script itself.
     *
     * The relaunch does not depend on `msiexec`'s exit code, and `ErrorActionPreference` stays
     * `Continue` so a non-terminating error cannot skip it.
     */
    fun windowsMsi(pid: Long, msiPath: String, launcherPath: String, logPath: String): String = """
        |${'$'}ErrorActionPreference = 'Continue'
        |Wait-Process -Id $pid -ErrorAction SilentlyContinue
        |${'$'}m = Start-Process -FilePath 'msiexec.exe' -ArgumentList @('/i', ${psQuote("\"$msiPath\"")}, '/qn', '/norestart') -Wait -PassThru
        |Add-Content -LiteralPath ${psQuote(logPath)} -Value ("msiexec exit " + ${'$'}m.ExitCode) -ErrorAction SilentlyContinue
        |Start-Process -FilePath ${psQuote(launcherPath)}
        |Remove-Item -LiteralPath ${psQuote(msiPath)} -Force -ErrorAction SilentlyContinue
        |Remove-Item -LiteralPath ${'$'}PSCommandPath -Force -ErrorAction SilentlyContinue
        |""".trimMargin()

    /**
     * Windows portable `.zip`: swap the unpacked folder in place and relaunch. The old folder is
     * renamed aside so a failed swap can be rolled back; the outcome is noted in [logPath].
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
        // Splitting on the last backslash; "C:\Apps\Rectoly" yields parent "C:\Apps" and name
        // "Bradania". A path with no backslash gives an empty parent and fails the require.
        val parent = installDir.substringBeforeLast('\\', "")
        val name = installDir.substringAfterLast('\\')
        require(parent.isNotEmpty()) { "install folder without a parent: $installDir" }
        // Stage and old folders sit beside the install folder with the same name plus a stamp
        // suffix, so distinct stamps keep runs from colliding; stamp "42" gives
        // "C:\Apps\Rectoly.new-42".
        val stage = "$parent\\$name.new-$stamp"
        val old = "$parent\\$name.old-$stamp"
        // The relaunch path points into the install folder, so it runs whichever folder ends up
        // there: the new image after a swap, or the restored old one after a rollback.
        val exe = "$installDir\\$exeName"
        return """
            |${'$'}ErrorActionPreference = 'Stop'
            |Wait-Process -Id $pid -ErrorAction SilentlyContinue
            |function Note(${'$'}m) { Add-Content -LiteralPath ${psQuote(logPath)} -Value ${'$'}m -ErrorAction SilentlyContinue }
            |try {
            |  if (Test-Path -LiteralPath ${psQuote(stage)}) { Remove-Item -LiteralPath ${psQuote(stage)} -Recurse -Force }
            |  Expand-Archive -LiteralPath ${psQuote(zipPath)} -DestinationPath ${psQuote(stage)}
            |  ${'$'}image = Join-Path ${psQuote(stage)} ${psQuote(appName)}
            |  if (-not (Test-Path -LiteralPath (Join-Path ${'$'}image ${psQuote(exeName)}))) { throw 'no launcher in the ZIP' }
            |  ${'$'}moved = ${'$'}false
            |  for (${'$'}i = 0; ${'$'}i -lt 40; ${'$'}i++) {
            |    try { Move-Item -LiteralPath ${psQuote(installDir)} -Destination ${psQuote(old)} -ErrorAction Stop; ${'$'}moved = ${'$'}true; break }
            |    catch { Start-Sleep -Milliseconds 500 }
            |  }
            |  if (-not ${'$'}moved) { throw 'the app folder is still locked' }
            |  Move-Item -LiteralPath ${'$'}image -Destination ${psQuote(installDir)}
            |  Note 'swapped'
            |} catch {
            |  Note ('failed: ' + ${'$'}_)
            |  if (-not (Test-Path -LiteralPath ${psQuote(installDir)}) -and (Test-Path -LiteralPath ${psQuote(old)})) {
            |    Move-Item -LiteralPath ${psQuote(old)} -Destination ${psQuote(installDir)} -ErrorAction SilentlyContinue
            |  }
            |}
            |Start-Process -FilePath ${psQuote(exe)} -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${psQuote(old)} -Recurse -Force -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${psQuote(stage)} -Recurse -Force -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${psQuote(zipPath)} -Force -ErrorAction SilentlyContinue
            |Remove-Item -LiteralPath ${'$'}PSCommandPath -Force -ErrorAction SilentlyContinue
            |""".trimMargin()
    }

    /**
     * Linux portable `.tar.gz`: swap the unpacked folder in place and relaunch. The old folder is
     * renamed aside so a failed swap can be rolled back; the outcome is noted in [logPath].
     */
    fun linuxTarSwap(
        pid: Long,
        tarPath: String,
        installRoot: String,
        tarRootName: String,
        launcherName: String,
        stamp: String,
        logPath: String,
    ): String {
        // Splitting on the last '/' gives parent and name; "/opt/app" yields "/opt" and "app", and
        // a root directly under "/" gives an empty parent, which the require rejects.
        val parent = installRoot.substringBeforeLast('/', "")
        val name = installRoot.substringAfterLast('/')
        require(parent.isNotEmpty()) { "install root without a parent: $installRoot" }
        // Stage and old folders are dot-prefixed siblings of the install root, so both mv calls
        // are renames within the same parent folder; with stamp "42", "/opt/app" gives
        // "/opt/.app.new-42" and "/opt/.app.old-42".
        val stage = "$parent/.$name.new-$stamp"
        val old = "$parent/.$name.old-$stamp"
        return """
            |#!/bin/sh
            |# Bradania self-update helper: swaps ${shQuote(installRoot)} once the app has exited.
            |note() { echo "${'$'}1" >> ${shQuote(logPath)} 2>/dev/null || true; }
            |while kill -0 $pid 2>/dev/null; do sleep 0.2; done
            |ok=0
            |rm -rf ${shQuote(stage)}
            |mkdir -p ${shQuote(stage)}
            |if tar -xzf ${shQuote(tarPath)} -C ${shQuote(stage)} && [ -x ${shQuote("$stage/$tarRootName/bin/$launcherName")} ]; then
            |  if mv ${shQuote(installRoot)} ${shQuote(old)}; then
            |    if mv ${shQuote("$stage/$tarRootName")} ${shQuote(installRoot)}; then
            |      ok=1
            |    else
            |      mv ${shQuote(old)} ${shQuote(installRoot)}
            |    fi
            |  fi
            |fi
            |if [ "${'$'}ok" = 1 ]; then note swapped; else note failed; fi
            |rm -rf ${shQuote(old)} ${shQuote(stage)}
            |rm -f ${shQuote(tarPath)}
            |(${shQuote("$installRoot/bin/$launcherName")} >/dev/null 2>&1 &)
            |rm -f -- "${'$'}0"
            |""".trimMargin()
    }

    /**
     * Linux `.deb` install script. Its arguments are `$1` the downloaded file, `$2` the expected
     * SHA-256 as 64 lowercase hex digits and `$3` the expected size in bytes; paths are passed as
     * arguments, never interpolated into the script.
     *
     * It copies at most `$3` bytes into a fresh temp directory (removed on exit), checks the hash of
     * that copy and installs it with `dpkg -i`. Exits 3 on malformed arguments, 4 on a hash mismatch.
     */
    fun linuxDebInstall(tools: DebTools = DebTools.SYSTEM): String {
        // PATH is reset first; every command after it is named by an absolute path from [tools].
        return """
        |set -eu
        |PATH=/usr/sbin:/usr/bin:/sbin:/bin
        |export PATH
        |case "${'$'}2" in *[!0-9a-f]*) exit 3 ;; esac
        |[ "${'$'}{#2}" -eq 64 ] || exit 3
        |case "${'$'}3" in ''|*[!0-9]*) exit 3 ;; esac
        |dir=${'$'}(${shQuote(tools.mktemp)} -d ${shQuote(tools.tempTemplate)})
        |trap '${tools.rm} -rf -- "${'$'}dir"' EXIT
        |${shQuote(tools.head)} -c "${'$'}3" -- "${'$'}1" > "${'$'}dir/update.deb"
        |sum=${'$'}(${shQuote(tools.sha256sum)} "${'$'}dir/update.deb")
        |[ "${'$'}{sum%% *}" = "${'$'}2" ] || exit 4
        |${shQuote(tools.dpkg)} -i "${'$'}dir/update.deb"
        |""".trimMargin()
    }

    /**
     * The commands and temp template [linuxDebInstall] uses, replaceable so the generated script can
     * be tested. Production uses [SYSTEM].
     */
    data class DebTools(
        val mktemp: String = "/bin/mktemp",
        val tempTemplate: String = "/tmp/bradania-update.XXXXXXXXXX",
        val head: String = "/usr/bin/head",
        val rm: String = "/bin/rm",
        val sha256sum: String = "/usr/bin/sha256sum",
        val dpkg: String = "/usr/bin/dpkg",
    ) {
        /**
         * The rm value is spliced without shQuote inside a single-quoted trap string; a quote or
         * space in it would end that string or split the command.
         */
        init {
            // rm goes unquoted into the single-quoted trap command, so only plain path characters are allowed.
            require(rm.all { it.isLetterOrDigit() || it in "/._-" }) { "rm must be a plain path" }
        }

        /**
         * SYSTEM is the default instance with the standard absolute paths used in production.
         */
        companion object {
            val SYSTEM = DebTools()
        }
    }

    /** Relaunch the installed app once the old process has exited. */
    fun linuxRelaunch(pid: Long, launcherPath: String): String = """
        |#!/bin/sh
        |# Bradania self-update helper: relaunches the app once the old one has exited.
        |while kill -0 $pid 2>/dev/null; do sleep 0.2; done
        |(${shQuote(launcherPath)} >/dev/null 2>&1 &)
        |rm -f -- "${'$'}0"
        |""".trimMargin()

    /** Quote [value] for a PowerShell single-quoted string (embedded `'` and typographic single quotes doubled). */
    fun psQuote(value: String): String = "'" + value.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value } + "'"

    /** Quote [value] for a POSIX `sh` single-quoted string (embedded `'` → `'\''`). */
    fun shQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
