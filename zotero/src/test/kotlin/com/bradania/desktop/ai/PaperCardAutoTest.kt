package com.bradania.desktop.ai

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.OwnKeyPrefs
import com.bradania.mendeley.ai.PaperCardAuto
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Automatic paper cards: when a background run may start, and which paper it takes. */
class PaperCardAutoTest {
    private fun paper(fileId: String, documentId: String) = OpenPaper(
        documentId = documentId, title = fileId, file = Files.createTempFile(fileId, ".pdf").toFile(),
        fileId = fileId, filehash = null, groupId = null,
    )

    private fun mayRun(auto: PaperCardAuto, reading: Boolean = false, ownKeyHost: String? = null, onMains: Boolean = true) =
        DesktopPaperCardAuto.mayRun(
            auto = auto, unlocked = true, aiReady = true, inFront = true, reading = reading,
            batchRunning = false, ownKeyHost = ownKeyHost, onMains = onMains, nowMillis = 5_000,
        )

    @Test
    fun switchedOnAutoTakesTheOldestNewPaperWithoutACard() {
        val auto = PaperCardAuto(OwnKeyPrefs.InMemory())
        assertFalse(mayRun(auto))
        auto.setEnabled(true, nowMillis = 1_000)
        assertTrue(mayRun(auto))

        val papers = listOf(
            paper("old", "doc-old"), paper("newer", "doc-newer"), paper("newest", "doc-newest"),
            paper("mine", "local:mine"), paper("", "doc-nofile"),
        )
        val arrived = mapOf("old" to 500L, "newer" to 2_000L, "newest" to 3_000L, "mine" to 1_500L, "" to 1_200L)
        val candidates = DesktopPaperCardAuto.candidates(papers) { arrived.getValue(it.fileId) }
        // Local papers keep no card and a paper without a file id can't be tracked.
        assertEquals(listOf("old", "newer", "newest"), candidates.map { it.fileId })
        val next = PaperCardAuto.next(candidates, auto.sinceMillis!!, auto.tried()) {
            DesktopPaperCardAuto.hasCard(it.paper, null)
        }
        assertEquals("newer", next?.fileId)
        auto.markTried("newer")
        assertEquals("newest", PaperCardAuto.next(candidates, auto.sinceMillis!!, auto.tried()) { false }?.fileId)
    }

    @Test
    fun readingBatteryAndAnUnapprovedOrSpentOwnKeyHoldItBack() {
        val auto = PaperCardAuto(OwnKeyPrefs.InMemory())
        auto.setEnabled(true, nowMillis = 1_000)
        assertFalse(mayRun(auto, reading = true))
        assertFalse(DesktopPaperCardAuto.onMains(com.bradania.mendeley.translation.TranslationPrefetch.Power.BATTERY))
        assertFalse(mayRun(auto, onMains = false))
        // On an own key the power source does not matter, but the host must be approved.
        assertFalse(mayRun(auto, ownKeyHost = "api.example.test", onMains = false))
        auto.approveOwnKey("api.example.test")
        assertTrue(mayRun(auto, ownKeyHost = "api.example.test", onMains = false))
        repeat(PaperCardAuto.DAILY_CAP) { auto.countToday(nowMillis = 5_000) }
        assertFalse(mayRun(auto, ownKeyHost = "api.example.test"))
    }
}
