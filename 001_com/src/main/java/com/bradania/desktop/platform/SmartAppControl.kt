package com.bradania.desktop.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Reads the state of Windows Smart App Control from the registry through `reg query`.
 *
 * This class does not touch the policy, elevate rights, or write to the registry. It only reads state.
 */
object SmartAppControl {

    enum class State(val line: String) {
        OFF("off"),
        ON("on (unsigned files it does not know are refused)"),
        EVALUATION("evaluation (watching, not refusing yet)"),
    }

    /** Reads the state, or `null` if it can not be read. Never fails. */
    fun state(): State? {
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return null
        return try {
            parse(query())
        } catch (failure: Throwable) {
            null
        }
    }

    /**
     * Turns the output of `reg query` into a state, or `null` if the value is missing
     * or unknown.
     */
    fun parse(regOutput: String): State? {
        // The value name is matched only when followed by its REG_DWORD type, so other lines of
        // the output are ignored.
        val found = Regex("""VerifiedAndReputablePolicyState\s+REG_DWORD\s+0x([0-9a-fA-F]+)""")
            .find(regOutput) ?: return null
        // The value is read as hexadecimal, so 0x2 gives EVALUATION; a number too large for a Long
        // gives null.
        return when (found.groupValues[1].toLongOrNull(16) ?: return null) {
            0L -> State.OFF
            1L -> State.ON
            2L -> State.EVALUATION
            else -> null
        }
    }

    private fun query(): String {
        val systemRoot = System.getenv("SystemRoot")
        // The full System32 path is used when it exists, so a reg.exe elsewhere on PATH is only
        // run when SystemRoot is unset or the file is missing.
        val reg = systemRoot?.let { root -> File(root, "System32\\reg.exe").takeIf { it.isFile } }
        val process = ProcessBuilder(
            reg?.path ?: "reg.exe",
            "query",
            KEY,
            "/v",
            VALUE,
        )
            .redirectErrorStream(true)
            .start()

        // The output is read in full before waiting, so a full output pipe cannot stall the process.
        val out = process.inputStream.bufferedReader(Charsets.ISO_8859_1).use { it.readText() }
        // If reg.exe is still running after five seconds it is killed, but the output already read
        // is returned all the same.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
        return out
    }

    private const val KEY = """HKLM\SYSTEM\CurrentControlSet\Control\CI\Policy"""
    private const val VALUE = "VerifiedAndReputablePolicyState"
}
