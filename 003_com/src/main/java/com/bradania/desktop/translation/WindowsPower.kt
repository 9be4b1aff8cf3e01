/*
 * Reads the machine's power source through the Java foreign function API. The downcall handle to
 * kernel32's function is resolved once, lazily, and stays null if the lookup fails. Each current()
 * call allocates a fresh struct in a confined arena, invokes the handle and maps the first two
 * status bytes to a Power value. It returns UNKNOWN off Windows and on any failure.
 */
package com.bradania.desktop.translation

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.TranslationPrefetch.Power
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * Whether the machine runs on mains power or on battery, read through
 * `GetSystemPowerStatus` on Windows.
 */
object WindowsPower {
    private const val AC_OFFLINE: Byte = 0
    private const val AC_ONLINE: Byte = 1

    /**
     * 0x80.toByte() is -128, the signed value that JAVA_BYTE reads return. It is compared by exact
     * equality, so a flag byte that combines this bit with others does not match.
     */
    private const val NO_SYSTEM_BATTERY: Byte = 0x80.toByte()

    private val linker: Linker = Linker.nativeLinker()

    /**
     * The lazy value is computed once, so a failed lookup stays cached as null and is not retried.
     */
    private val handle: MethodHandle? by lazy {
        try {
            val lib = SymbolLookup.libraryLookup("kernel32", Arena.global())
            val symbol = lib.find("GetSystemPowerStatus").orElseThrow()
            // BOOL GetSystemPowerStatus(LPSYSTEM_POWER_STATUS lpSystemPowerStatus);
            linker.downcallHandle(symbol, FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS))
        } catch (_: Throwable) {
            null
        }
    }

    // SYSTEM_POWER_STATUS: four status bytes followed by two lifetime ints.
    // Offsets: 0 ACLineStatus, 1 BatteryFlag, 4 BatteryLifeTime.

    private val LAYOUT: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_BYTE.withName("ACLineStatus"),
        ValueLayout.JAVA_BYTE.withName("BatteryFlag"),
        ValueLayout.JAVA_BYTE.withName("BatteryLifePercent"),
        ValueLayout.JAVA_BYTE.withName("SystemStatusFlag"),
        ValueLayout.JAVA_INT.withName("BatteryLifeTime"),
        ValueLayout.JAVA_INT.withName("BatteryFullLifeTime"),
    )

    /** Current power source: [Power.UNKNOWN] off Windows or on any failure. */
    fun current(): Power {
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return Power.UNKNOWN
        val call = handle ?: return Power.UNKNOWN
        return try {
            // Closing the arena frees the struct when use ends, including on the early return.
            Arena.ofConfined().use { arena ->
                val status = arena.allocate(LAYOUT)
                val ok = call.invoke(status) as Int
                // A zero result means the call failed, so the struct is not read.
                if (ok == 0) return Power.UNKNOWN
                val acLine = status.get(ValueLayout.JAVA_BYTE, 0L)
                val batteryFlag = status.get(ValueLayout.JAVA_BYTE, 1L)
                // For example, acLine 255 with batteryFlag 0x80 gives MAINS. acLine 255 with any
                // other flag falls through to UNKNOWN.
                when {
                    // No system battery and not reported offline: treated as mains.
                    batteryFlag == NO_SYSTEM_BATTERY && acLine != AC_OFFLINE -> Power.MAINS
                    acLine == AC_ONLINE -> Power.MAINS
                    acLine == AC_OFFLINE -> Power.BATTERY
                    else -> Power.UNKNOWN
                }
            }
        } catch (_: Throwable) {
            Power.UNKNOWN
        }
    }
}
