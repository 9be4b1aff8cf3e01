package com.bradania.mendeley.paperadd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.DiagnosticLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Coordinates a Scout add: checks sign-in, looks the paper up locally, and hands the confirm
 * box a model.
 *
 * The remote lookups, the local match, the create call, and every navigation callback are
 * injected.
 */
class ScoutAddController(
    private val scope: CoroutineScope,
    private val signedIn: () -> Boolean,
    private val api: () -> ScoutAddApi,
    private val local: suspend () -> List<MendeleyClient.RemoteDocument>,
    private val networkLookup: () -> Boolean,
    private val open: (MendeleyClient.RemoteDocument) -> Unit,
    private val added: suspend (MendeleyClient.RemoteDocument) -> Unit,
) {
    /** Where the sheet is. [Confirm] carries its own model, freshly built for this capture. */
    sealed interface Screen {
        data object Idle : Screen
        data object Checking : Screen
        data object SignedOut : Screen
        data class Confirm(val model: ScoutAddModel) : Screen
    }

    var screen by mutableStateOf<Screen>(Screen.Idle)
        private set

    /** A capture that arrived while the sheet was up. At most one: the newest wins. */
    private var waiting: ScoutAddRequest? = null

    /** A capture arrived. Held while the sheet is up; otherwise started. */
    fun handle(request: ScoutAddRequest) {
        // Anything but Idle means the sheet is busy, so the capture replaces any earlier waiting
        // one and runs later from next().
        if (screen != Screen.Idle) { waiting = request; return }
        start(request)
    }

    private fun start(request: ScoutAddRequest) {
        if (!signedIn()) {
            screen = Screen.SignedOut
            return
        }
        screen = Screen.Checking
        scope.launch {
            // A paper already in the local library is opened instead of showing the sheet.
            // A failed local read just falls through to the confirm box.
            val existing = try {
                ScoutAdd.localMatch(request, null, local())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // A match that cannot be opened still goes to the confirm box, which gets it as the
            // existing row.
            if (existing != null && ScoutAdd.openable(existing)) {
                DiagnosticLog.record(LOG, "add · in the library, opened")
                screen = Screen.Idle
                open(existing)
                // Opening ends this capture, so a held one starts now.
                next()
                return@launch
            }
            screen = Screen.Confirm(
                ScoutAddModel(request, existing, api(), local, networkLookup),
            )
        }
    }

    /** The confirm box's Add. The outcome is dropped if the sheet has moved on meanwhile. */
    fun add() {
        val confirm = screen as? Screen.Confirm ?: return
        scope.launch {
            // A null result leaves the sheet on Confirm, so the user can retry or dismiss.
            val document = confirm.model.add() ?: return@launch
            // Compared by identity of the Confirm held when Add was pressed, so a newer Confirm
            // for another capture is not closed.
            if (screen != confirm) return@launch
            val type = confirm.model.paper?.type ?: "?"
            DiagnosticLog.record(LOG, "add · added ($type)")
            screen = Screen.Idle
            // A failing added callback is swallowed so the queued capture still starts;
            // cancellation still propagates.
            runCatching { added(document) }.onFailure { if (it is CancellationException) throw it }
            next()
        }
    }

    /** The confirm box's "in your library": open this instead of adding. */
    fun openExisting(row: MendeleyClient.RemoteDocument) {
        if (screen !is Screen.Confirm) return
        screen = Screen.Idle
        open(row)
        next()
    }

    /** Put the sheet away, unless a save is in flight or the lookup is still running. */
    fun dismiss() {
        val current = screen
        // Closing mid-save would drop the result, since add() ignores an outcome once the screen
        // changes.
        if (current is Screen.Confirm && current.model.isAdding) return
        // The launched lookup will set the screen itself, so closing here would be overwritten.
        if (current == Screen.Checking) return
        screen = Screen.Idle
        next()
    }

    /** Start the capture that arrived while the sheet was up, if any. */
    private fun next() {
        val pending = waiting ?: return
        waiting = null
        start(pending)
    }

    private companion object {
        const val LOG = "scout"
    }
}
