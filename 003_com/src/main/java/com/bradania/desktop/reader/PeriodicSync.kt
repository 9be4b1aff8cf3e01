package com.bradania.desktop.reader

/** Decides when the periodic sync is waiting instead of running.
 *  Pure: counters and line verdicts in, a verdict out. */
object PeriodicSync {
 /** Owed ink never stands back. Otherwise waiting for unsent data always stands back,
 * and else the tick is skipped until enough ticks have passed for the recent line cuts. */
 fun standsBack(waitingForUnsent: Boolean, inkOwed: Boolean, lineCutsInARow: Int, ticksSkipped: Int): Boolean =
 when {
 // Owed ink wins even over waiting for unsent data.
 inkOwed -> false
 waitingForUnsent -> true
 else -> ticksSkipped < ticksToSkip(lineCutsInARow)
 }

 /** The skip count grows with the consecutive line cuts: 0, then 1, 3, 5, 5, ... */
 fun ticksToSkip(lineCutsInARow: Int): Int = when {
 // With one cut or none, standsBack is always false, since ticksSkipped < 0 never holds.
 lineCutsInARow <= 1 -> 0
 lineCutsInARow == 2 -> 1
 lineCutsInARow == 3 -> 3
 else -> 5
 }
}
