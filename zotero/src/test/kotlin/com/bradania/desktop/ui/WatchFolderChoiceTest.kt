/*
 * Checks that choosing a watched folder from settings while the feature is unpaid raises the
 * watch-folder paywall and still stores the choice. The watch runs on its own scope, so it settles
 * in the background, and the test waits until it reports the chosen folder in the LOCKED state.
 * The paywall is dismissed both before and after, and the scope is cancelled in finally so the
 * watch's jobs do not outlive the test.
 */
package com.bradania.desktop.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.bradania.desktop.watch.WatchFolder
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.stubs.StandIns
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

/** A watched folder picked in the settings while unpaid is kept behind the watch-folder paywall. */
class WatchFolderChoiceTest {
    // Before the billing objects are first touched (the watch's lock and the paywall read them).
    init {
        StandIns.shared().applyProperties()
    }

    @Test
    fun aFolderChosenWhileLockedIsKeptBehindTheWatchFolderPaywall(): Unit = runBlocking {
        val context = Context(Files.createTempDirectory("machine").toFile())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // Cleared first so that a gate left set by an earlier test cannot satisfy the gate
            // assertion below.
            Paywall.dismiss()
            val watch = WatchFolder(context, scope, uploader = { null }, debounceMillis = 0)
            watch.start()
            val chosen = Files.createTempDirectory("watched")
            checkPickedFolder(chosen, watch.folder, watch, mutableStateOf(null))
            // The gate is checked straight after the pick, before the watch has had time to change
            // state.
            assertEquals(Analytics.PaywallGate.WATCH_FOLDER, Paywall.gate)
            // Polls every 20 ms for up to 10 s, because both the folder and the state change on
            // the scope's threads and not during the call above.
            withTimeout(10_000) { while (watch.folder != chosen || watch.state != WatchFolder.State.LOCKED) delay(20) }
        } finally {
            Paywall.dismiss()
            scope.cancel()
        }
    }
}
