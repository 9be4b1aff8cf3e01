/*
 * explain retries the load with LoadLibraryExW while capturing GetLastError, then message asks
 * FormatMessageW for that code's text. Both use one confined arena, so the kernel32 lookup, the
 * path copy and the message buffer are released when explain returns. Any throwable, including a
 * missing kernel32 off Windows, gives null.
 */
package com.bradania.desktop.platform

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/**
 * The reason Windows gives for a library that would not load: java.lang.foreign
 * only reports that loading failed, so the load is tried once more through
 * kernel32's LoadLibraryExW and its last-error code is turned into the system's
 * message text.
 */
internal object WindowsLoadFailure {

    private const val FORMAT_MESSAGE_FROM_SYSTEM = 0x00001000
    private const val FORMAT_MESSAGE_IGNORE_INSERTS = 0x00000200
    private const val LOAD_WITH_ALTERED_SEARCH_PATH = 0x00000008
    private const val MESSAGE_CHARS = 512

    /** The system's explanation for [file] failing to load, or null when none can be had. */
    fun explain(file: File): String? = try {
        Arena.ofConfined().use { a ->
            val linker = Linker.nativeLinker()
            val k32 = SymbolLookup.libraryLookup("kernel32", a)
            // The JVM's own native calls can overwrite the thread's last error, so the linker
            // captures it right after LoadLibraryExW returns.
            val capture = Linker.Option.captureCallState("GetLastError")
            val state = a.allocate(Linker.Option.captureStateLayout())
            val loadLibrary = linker.downcallHandle(
                k32.find("LoadLibraryExW").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
                capture,
            )
            // LoadLibraryExW reads a NUL-terminated UTF-16 path, so the NUL is appended before
            // encoding as little-endian bytes.
            val wide = (file.absolutePath + "\u0000").toByteArray(Charsets.UTF_16LE)
            // With call-state capture, the state segment is passed first, ahead of the function's
            // own three arguments.
            val handle = loadLibrary.invokeWithArguments(
                state, a.allocateFrom(ValueLayout.JAVA_BYTE, *wide), MemorySegment.NULL, LOAD_WITH_ALTERED_SEARCH_PATH,
            ) as MemorySegment
            // If the library loads this time, there is no failure to explain.
            if (handle.address() != 0L) return@use null
            val code = state.get(ValueLayout.JAVA_INT, Linker.Option.captureStateLayout().byteOffset(
                java.lang.foreign.MemoryLayout.PathElement.groupElement("GetLastError")))
            // Without a system message, the bare numeric code is reported.
            message(linker, k32, a, code) ?: "error $code"
        }
    } catch (_: Throwable) {
        null
    }

    private fun message(linker: Linker, k32: SymbolLookup, a: Arena, code: Int): String? {
        val formatMessage = linker.downcallHandle(
            k32.find("FormatMessageW").orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
            ),
        )
        val buffer = a.allocate(MESSAGE_CHARS * 2L)
        // Messages come from the system table with inserts ignored, so %1-style placeholders stay
        // unexpanded; language 0 lets Windows pick, and the size is in characters.
        val chars = formatMessage.invokeWithArguments(
            FORMAT_MESSAGE_FROM_SYSTEM or FORMAT_MESSAGE_IGNORE_INSERTS, MemorySegment.NULL, code, 0,
            buffer, MESSAGE_CHARS, MemorySegment.NULL,
        ) as Int
        // Zero means FormatMessageW found no text for the code.
        if (chars <= 0) return null
        val bytes = buffer.asSlice(0, chars * 2L).toArray(ValueLayout.JAVA_BYTE)
        // The returned count is in UTF-16 units, hence chars * 2 bytes; trimming removes the line
        // break system messages end with.
        return String(bytes, Charsets.UTF_16LE).trim().takeIf { it.isNotEmpty() }
    }
}
