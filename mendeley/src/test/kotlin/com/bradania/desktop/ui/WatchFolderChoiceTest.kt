/*
 * Drives checkPickedFolder, the settings step that receives a picked folder, against a real
 * WatchFolder built on a temporary machine directory and a background scope. The first test shows
 * the two outcomes. An empty folder becomes the watched one with no prompt. A folder holding a PDF
 * leaves the watch where it was and parks the folder, with its count of papers, in the pending
 * state. The second test, with billing unpaid, shows the choice opening the watch-folder paywall
 * while the folder is still kept and the watch ends LOCKED. Each test dismisses the paywall and
 * cancels its scope so neither leaks into the next.
 */
package com.bradania.desktop.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.bradania.desktop.watch.WatchFolder
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.stubs.StandIns
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * "Change folder" in the settings hands the picked folder to checkPickedFolder.
 * Unpaid, the chosen folder is kept behind the watch-folder paywall.
 */
class WatchFolderChoiceTest {
    // Before the billing objects are first touched (the watch's lock and the paywall read them).
    init {
        StandIns.shared().applyProperties()
    }

    @Test
    fun anEmptyFolderIsWatchedAtOnceAndOneHoldingPapersAsksFirst(): Unit = runBlocking {
        val context = Context(Files.createTempDirectory("machine").toFile())
        // SupervisorJob keeps one failing child from cancelling the watch's other coroutines; the
        // scope is cancelled in finally so its work ends with the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val watch = WatchFolder(context, scope, uploader = { null })
            val pending = mutableStateOf<Pair<Path, Int>?>(null)
            val empty = Files.createTempDirectory("watched")
            checkPickedFolder(empty, watch.folder, watch, pending)
            // The switch to the empty folder lands asynchronously, so the test polls every 20 ms
            // for up to ten seconds instead of reading watch.folder once.
            withTimeout(10_000) { while (watch.folder != empty) delay(20) }
            assertEquals(null, pending.value)

            val papers = Files.createTempDirectory("papers")
            Files.write(papers.resolve("paper.pdf"), TestPdf.text(listOf("A paper")))
            checkPickedFolder(papers, watch.folder, watch, pending)
            // One PDF in the folder gives the pair (papers, 1); the folder waits in pending while
            // the watch still points at empty.
            assertEquals(papers to 1, pending.value)
            assertEquals(empty, watch.folder)
        } finally {
            Paywall.dismiss()
            scope.cancel()
        }
    }

    @Test
    fun aFolderChosenWhileLockedIsKeptBehindTheWatchFolderPaywall(): Unit = runBlocking {
        val context = Context(Files.createTempDirectory("machine").toFile())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // Cleared first so the gate asserted below is the one this choice opened, not one left
            // over from an earlier test.
            Paywall.dismiss()
            val watch = WatchFolder(context, scope, uploader = { null }, debounceMillis = 0)
            watch.start()
            val chosen = Files.createTempDirectory("watched")
            checkPickedFolder(chosen, watch.folder, watch, mutableStateOf(null))
            assertEquals(Analytics.PaywallGate.WATCH_FOLDER, Paywall.gate)
            // Both must hold at once: the chosen folder is kept, and the watch reports LOCKED
            // because nothing is paid.
            withTimeout(10_000) { while (watch.folder != chosen || watch.state != WatchFolder.State.LOCKED) delay(20) }
        } finally {
            Paywall.dismiss()
            scope.cancel()
        }
    }
}
