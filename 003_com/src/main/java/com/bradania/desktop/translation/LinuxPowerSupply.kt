package com.bradania.desktop.translation

import com.bradania.mendeley.translation.TranslationPrefetch.Power
import java.io.File
import kotlin.io.readText

/**
 * AC-vs-battery read over sysfs. `/sys/class/power_supply` is the kernel's view of the machine's
 * power sources; each source is a directory of small text files.
 */
object LinuxPowerSupply {

    /**
     * One supply's relevant inputs, read once. Every field but [type] is optional because an absent or
     * empty file is read as null.
     */
    data class Supply(
        /** `Mains`, `Battery`, `USB`… The only field that's required. */
        val type: String,
        /** Kernel scope: `System` vs `Device`. Supplies with `Device` scope are ignored. */
        val scope: String? = null,
        /** `online`; a positive value on a mains or USB supply means external power. */
        val online: Int? = null,
        /** The battery's `status`: Charging / Discharging / Full / "Not charging" / Unknown. */
        val status: String? = null,
        /** A battery's `present`. 0 means no cell. */
        val present: Int? = null,
    )

    private val ROOT = File("/sys/class/power_supply")

    // Battery statuses taken as running on mains power.
    private val ON_MAINS = setOf("Charging", "Full", "Not charging")

    /** Reads the kernel's view now. [Power.UNKNOWN] wherever sysfs isn't there or reading fails. */
    fun current(): Power = runCatching { classify(read(ROOT)) }.getOrDefault(Power.UNKNOWN)

    /** Snapshots [root] into [Supply]s, sorted by entry name; entries without a `type` are skipped. */
    fun read(root: File): List<Supply> = root.listFiles().orEmpty()
        .sortedBy { it.name }
        .mapNotNull { dir ->
            val type = dir.readField("type") ?: return@mapNotNull null
            Supply(
                type = type,
                scope = dir.readField("scope"),
                online = dir.readField("online")?.toIntOrNull(),
                status = dir.readField("status"),
                present = dir.readField("present")?.toIntOrNull(),
            )
        }

    /**
     * Any online mains or USB supply means mains. Without a present battery the answer is unknown. A
     * discharging battery, or an offline external supply, means battery; otherwise a battery status in
     * [ON_MAINS] means mains, and anything else is unknown.
     */
    fun classify(supplies: List<Supply>): Power {
        // A supply with no scope file counts as system-scoped, so only explicit Device-scope
        // supplies such as peripheral batteries drop out.
        val system = supplies.filter { !it.scope.equals("Device", ignoreCase = true) }
        val grid = system.filter { it.type == "Mains" || it.type.startsWith("USB") }
        // A battery without a readable present file is assumed to hold a cell.
        val cells = system.filter { it.type == "Battery" && (it.present ?: 1) != 0 }

        return when {
            // An online external supply wins even if a battery says Discharging.
            grid.any { (it.online ?: 0) > 0 } -> Power.MAINS
            cells.isEmpty() -> Power.UNKNOWN          // no battery, no telling
            // Discharging is checked before the offline-grid rule and the ON_MAINS statuses, so
            // any discharging cell means battery.
            cells.any { it.status == "Discharging" } -> Power.BATTERY
            // External supplies exist but none is online.
            grid.isNotEmpty() -> Power.BATTERY
            // Reached only with no external supplies listed, leaving the battery status as the
            // only evidence; "Not charging" counts as mains.
            cells.any { it.status in ON_MAINS } -> Power.MAINS
            else -> Power.UNKNOWN
        }
    }

    /**
     * Missing, unreadable or blank files all read as null, so a half-populated supply directory
     * never throws out of read.
     */
    private fun File.readField(name: String): String? =
        runCatching { resolve(name).readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
}
