/*
 * Checks that a handwriting sidecar holding one stroke counts as owed when the sync state is a
 * fresh State() and ink sync is on.
 */
package com.bradania.mendeley.sync

import com.bradania.mendeley.ink.InkSyncStateStore
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

/** Handwriting counts as unsent until a sync round has recorded it. */
class UnsentOnDeviceTest {
    @Test
    fun handwritingNeverSyncedIsOwed() {
        val sidecar = Files.createTempFile("paper", ".bradania-ink.json").toFile()
        try {
            // The sidecar holds one page with one two-point stroke, s1, which no sync round has
            // recorded.
            sidecar.writeText("""{"schema":1,"pdf":[{"page":0,"strokes":[{"id":"s1","points":[[1,2],[3,4]]}]}]}""")

            assertTrue(UnsentOnDevice.handwritingOwed(sidecar, InkSyncStateStore.State(), inkSyncEnabled = true))
        } finally {
            sidecar.delete()
        }
    }
}
