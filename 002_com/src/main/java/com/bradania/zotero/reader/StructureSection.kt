package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.StructureMention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * The structure band's state and intake: the document's listed mentions, merged with the
 * deposited set of the paper's DOI when the network lane is allowed, plus the feature's metering.
 */
class StructureSection(
    private val scope: CoroutineScope,
    /** The deposited-set lookup; null disables the network lane. */
    internal val lookup: StructureLookup?,
    /** The paper text's mentions; null when there is nothing to read. */
    private val mentions: suspend () -> List<StructureMention>?,
    /** The paper's DOI, if known. */
    private val doi: () -> String?,
    /** Whether network lookups are allowed. */
    private val networkLookup: () -> Boolean,
    /** Whether the connected lane is unlocked; until then nothing is fetched. */
    private val unlocked: () -> Boolean,
    /** Whether an open is still allowed. */
    private val mayOpen: () -> Boolean,
    /** Records a deposited-set fetch failure; the user sees [lookupFailed] instead. */
    private val logLookupFailure: (Throwable) -> Unit,
) {
    /**
     * The band's rows — `null` until the local mentions are first published, then replaced once
     * the deposited set has been merged in.
     */
    var rows: List<StructureRow>? by mutableStateOf(null)
        private set

    /** A deposited-set fetch failed. */
    var lookupFailed by mutableStateOf(false)
        private set

    private var job: Job? = null
    private var listCounted = false

    /**
     * Starts the one-shot intake unless rows exist or it is already running: publishes the local
     * mentions, then, if a DOI is known and the network lane is allowed and unlocked, publishes
     * them again merged with the DOI's deposited set.
     */
    fun loadIfNeeded() {
        // A finished intake with no rows (null mentions, or cancelled before publishing) leaves
        // rows null, so a later call starts it again; a completed one never reruns.
        if (rows != null || job?.isActive == true) return
        job = scope.launch {
            val named = mentions() ?: return@launch
            publish(named, emptyList())
            // A blank or whitespace-only DOI counts as unknown, so the local rows stay as
            // published.
            val doi = doi()?.trim()?.takeIf { it.isNotEmpty() } ?: return@launch
            if (!networkLookup() || lookup == null) return@launch
            // The unlock is read after the local rows are out, so a locked lane still shows the
            // document's own mentions.
            if (!unlocked()) return@launch
            // Cancellation propagates; any other failure is recorded and shown.
            val deposited = try {
                // Wrapping in Result lets a failed fetch and a null lookup take one exit below,
                // keeping the local-only rows in place.
                Result.success(withContext(Dispatchers.IO) { lookup.deposited(doi) })
            } catch (e: CancellationException) {
                // Rethrown before the Throwable branch so a cancelled scope is not logged or shown
                // as a lookup failure.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
                .onFailure { error ->
                    logLookupFailure(error)
                    // Once set, this flag is never cleared within the instance.
                    lookupFailed = true
                }
                .getOrNull() ?: return@launch
            // The merge is rebuilt from the same named list, replacing the local-only rows
            // wholesale rather than appending.
            publish(named, deposited)
        }
    }

    private suspend fun publish(named: List<StructureMention>, deposited: List<String>) {
        // Row building runs on IO, but the state write happens back on the scope's dispatcher.
        rows = withContext(Dispatchers.IO) { rowsFor(named, deposited) }
    }

    /** Counts the band list being shown, once per instance. */
    fun noteListShown() {
        if (listCounted) return
        // Set before reporting, so repeat calls on the same instance never count twice.
        listCounted = true
        Analytics.featureUsed(Analytics.Feature.STRUCTURE_LIST)
    }

    /**
     * Resolves a mention off the main thread and hands the result to [opener], or calls
     * [notFound] on a miss. `via` attributes the metered open; [opener] returns whether the URL
     * was taken. Does nothing once [mayOpen] is false.
     */
    fun open(
        kind: StructureMention.Kind,
        id: String,
        confirmed: Boolean,
        via: Analytics.Via?,
        opener: (String) -> Boolean,
        notFound: () -> Unit,
    ) {
        // Checked once at call time; a resolve already in flight still settles after mayOpen turns
        // false.
        if (!mayOpen()) return
        scope.launch {
            val outcome = withContext(Dispatchers.IO) { openMention(kind, id, confirmed) }
            settle(outcome, via, opener, notFound)
        }
    }

    /** Like [open], for a selected text. */
    fun openForSelection(
        text: String,
        via: Analytics.Via?,
        opener: (String) -> Boolean,
        notFound: () -> Unit,
    ) {
        if (!mayOpen()) return
        scope.launch {
            val outcome = withContext(Dispatchers.IO) { openForSelection(text) }
            settle(outcome, via, opener, notFound)
        }
    }

    private fun settle(
        outcome: StructureOpen.Outcome,
        via: Analytics.Via?,
        opener: (String) -> Boolean,
        notFound: () -> Unit,
    ) {
        when (outcome) {
            is StructureOpen.Outcome.Open -> {
                // Only counted when the opener took the URL.
                if (opener(outcome.url)) {
                    Analytics.featureUsed(Analytics.Feature.STRUCTURE_OPEN, via)
                }
            }
            // A miss is never metered; only a taken URL counts.
            StructureOpen.Outcome.NotFound -> notFound()
        }
    }
}
