package com.bradania.desktop.reader

import com.bradania.desktop.platform.DesktopPlatform
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory

/**
 * Byte budget for the in-memory page-image [BitmapStore]: a fortieth of physical RAM,
 * clamped to a [MIN_BYTES]..[MAX_BYTES] band.
 */
object RenderBudget {
    const val MIN_BYTES = 64L shl 20   // 64 MB
    const val MAX_BYTES = 256L shl 20  // 256 MB
    const val MAX_WHOLE_PAGE_PIXELS = 6_000_000L

    /** Budget as a function of physical RAM and the JVM -Xmx. */
    fun bytesFor(physicalBytes: Long, maxHeapBytes: Long): Long {
        // Clamp physical to 4 * -Xmx when the heap limit is known and small enough to multiply.
        val effective = when {
            // The upper bound keeps maxHeapBytes * 4 from overflowing; zero or a huge "no limit"
            // value falls through to physical RAM.
            maxHeapBytes in 1..<Long.MAX_VALUE / 4 -> minOf(physicalBytes, maxHeapBytes * 4)
            else -> physicalBytes
        }
        // 16 GB effective gives about 410 MB, which clamps to 256 MB; 2 GB gives about 51 MB,
        // which rises to 64 MB.
        return (effective / 40).coerceIn(MIN_BYTES, MAX_BYTES)
    }

    /**
     * Per-page whole-page pixel cap: a twentieth of the cache budget, at most
     * [MAX_WHOLE_PAGE_PIXELS].
     */
    fun wholePagePixelsFor(budgetBytes: Long): Long =
        minOf(MAX_WHOLE_PAGE_PIXELS, budgetBytes / 20)

    /** The extended OS bean, or null when the platform doesn't provide it. */
    private fun osBean(): OperatingSystemMXBean? = try {
        // The cast fails to null on JVMs whose bean lacks the extended com.sun interface.
        ManagementFactory.getOperatingSystemMXBean() as? OperatingSystemMXBean
    } catch (_: LinkageError) {
        null
    }

    /** Total physical RAM; unknown or zero reads as Long.MAX_VALUE. */
    val physicalBytes: Long by lazy {
        // An unknown size leaves bytesFor to be bounded by the heap clamp or by MAX_BYTES.
        osBean()?.totalMemorySize?.takeIf { it > 0 } ?: Long.MAX_VALUE
    }

    /** Evaluated once — both inputs are process constants. */
    val defaultBytes: Long by lazy {
        bytesFor(physicalBytes, Runtime.getRuntime().maxMemory())
    }

    /** Live for the process; replaceable from within the module. */
    @Volatile var store: BitmapStore = BitmapStore(defaultBytes, underPressure = ::windowsMemoryLow)
        /**
         * Volatile so a replaced store is seen by every thread that reads it next.
         */
        internal set

    /**
     * Windows only: true when free physical memory is below 384 MB or an eighth of total RAM,
     * whichever is larger. Other platforms always report false.
     */
    fun windowsMemoryLow(): Boolean {
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return false
        val os = osBean() ?: return false
        val free = os.freeMemorySize
        // A non-positive reading is treated as unknown, not as memory pressure.
        if (free <= 0) return false
        // With 16 GB total the threshold is 2 GB; with 2 GB total it is 384 MB.
        return free < maxOf(384L shl 20, os.totalMemorySize / 8)
    }
}
