package com.bradania.desktop.platform

import android.util.Log

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

import kotlin.text.Charsets

/**
 * Accessibility facts the system keeps for the signed-in user, read directly through
 * `advapi32` and `user32` with `java.lang.foreign`.  Every read fails closed: an unreadable
 * value is "no preference", never an invented one.
 */
internal object WindowsSettings {
    private const val TAG = "BradaniaWinSettings"

    private const val ACCESSIBILITY_KEY = """SOFTWARE\Microsoft\Accessibility"""
    private const val TEXT_SCALE_VALUE = "TextScaleFactor"

    /** Smallest percent taken at face value; anything below counts as no preference. */
    private const val MIN_TEXT_SCALE = 100

    /** Largest percent taken at face value; anything above counts as no preference. */
    private const val MAX_TEXT_SCALE = 225

    private const val SPI_GETSCREENREADER = 0x0046
    private const val RRF_RT_REG_DWORD = 0x10
    private const val ERROR_SUCCESS = 0

    /** HKEY_CURRENT_USER as `RegGetValueW` takes it — 0x80000001 sign-extended, a predefined key, not a path. */
    private val HKEY_CURRENT_USER = MemorySegment.ofAddress(-2147483647L)

    private val linker: Linker by lazy { Linker.nativeLinker() }

    private val advapi32: SymbolLookup by lazy { SymbolLookup.libraryLookup("advapi32", Arena.global()) }

    private val user32: SymbolLookup by lazy { SymbolLookup.libraryLookup("user32", Arena.global()) }

    /**
     * Lookup and linking happen on first use; a missing symbol throws here and is caught by the
     * caller's runCatching, logging only the exception class.
     */
    private val regGetValue: MethodHandle by lazy {
        val symbol = advapi32.find("RegGetValueW").orElseThrow { UnsatisfiedLinkError("RegGetValueW") }
        // LSTATUS RegGetValueW(HKEY, LPCWSTR sub, LPCWSTR value, DWORD flags,
        //                      LPDWORD type, LPVOID data, LPDWORD cbData)
        linker.downcallHandle(
            symbol,
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ),
        )
    }

    private val systemParametersInfo: MethodHandle by lazy {
        val symbol = user32.find("SystemParametersInfoW").orElseThrow { UnsatisfiedLinkError("SystemParametersInfoW") }
        // BOOL SystemParametersInfoW(UINT action, UINT param, PVOID data, UINT winIni)
        linker.downcallHandle(
            symbol,
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
            ),
        )
    }

    /**
     * "Make text bigger" as a factor (1.5 = 150%).  1.0 when the value is absent or unreadable
     * — the same answer a user who never touched Settings gets.
     */
    fun textScaleFactor(): Float {
        // Off Windows there is no registry to read, so the neutral 1.0 is returned without
        // touching advapi32.
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return 1f
        return factorOf(
            runCatching { readUserDword(ACCESSIBILITY_KEY, TEXT_SCALE_VALUE) }
                .onFailure { Log.w(TAG, "TextScaleFactor: ${it::class.simpleName}") }
                .getOrNull(),
        )
    }

    /** A percent within [MIN_TEXT_SCALE]..[MAX_TEXT_SCALE] as a factor; anything else is 1.0. */
    internal fun factorOf(percent: Int?): Float =
        if (percent != null && percent in MIN_TEXT_SCALE..MAX_TEXT_SCALE) percent / 100f else 1f

    /** Is a screen reader running? */
    fun screenReaderRunning(): Boolean {
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return false
        return runCatching {
            // A confined arena frees the out buffer when use returns, so the segment must not
            // escape this block.
            Arena.ofConfined().use { arena ->
                val out = arena.allocate(ValueLayout.JAVA_INT)
                // The out buffer is only trusted when the call reports success; a zero BOOL leaves
                // it unread and answers false.
                val ok = systemParametersInfo.invokeWithArguments(SPI_GETSCREENREADER, 0, out, 0) as Int
                ok != 0 && out.get(ValueLayout.JAVA_INT, 0) != 0
            }
        }.onFailure { Log.w(TAG, "SPI_GETSCREENREADER: ${it::class.simpleName}") }.getOrDefault(false)
    }

    private fun readUserDword(subKey: String, value: String): Int? =
        Arena.ofConfined().use { arena ->
            val data = arena.allocate(ValueLayout.JAVA_INT)
            // RegGetValueW reads the buffer size in bytes from here before the call; 4 matches the
            // single JAVA_INT in data. A smaller value makes the read fail, which becomes null
            // rather than a partial value.
            val size = arena.allocate(ValueLayout.JAVA_INT).apply { set(ValueLayout.JAVA_INT, 0, 4) }
            val status = regGetValue.invokeWithArguments(
                HKEY_CURRENT_USER, arena.wide(subKey), arena.wide(value),
                RRF_RT_REG_DWORD, MemorySegment.NULL, data, size,
            ) as Int
            // Any non-success status, including a missing key, a missing value or a value that is
            // not REG_DWORD under RRF_RT_REG_DWORD, yields null and so "no preference".
            if (status == ERROR_SUCCESS) data.get(ValueLayout.JAVA_INT, 0) else null
        }

    private fun Arena.wide(text: String): MemorySegment =
        allocateFrom(ValueLayout.JAVA_BYTE, *(text + 0.toChar()).toByteArray(Charsets.UTF_16LE))
}
