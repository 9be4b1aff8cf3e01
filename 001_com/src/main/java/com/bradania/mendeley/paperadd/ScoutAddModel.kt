package com.bradania.mendeley.paperadd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * The Scout-preview screen's state and its logic: look the paper up, say
 * whether it is already in the library, and add it.
 *
 * [ScoutAdd] does the looking and adding. The model sequences it and holds
 * its [Phase].
 */
class ScoutAddModel(
    /** The paper the user approved, as Scout delivered it. */
    val request: ScoutAddRequest,
    /** What the library already holds, when it holds this paper. */
    existing: MendeleyClient.RemoteDocument?,
    private val api: ScoutAddApi,
    /** Reads the library each time it is asked. */
    private val local: suspend () -> List<MendeleyClient.RemoteDocument>,
    /** Whether the lookup may use the network. */
    private val networkLookup: () -> Boolean,
) {
    sealed interface Phase {
        /** Reading the library and asking the lookup sources. */
        object Loading : Phase

        /** The paper is found and not in the library: offer to add it. */
        data class Ready(val paper: ScoutPaper) : Phase

        /** The library write is underway. */
        data class Adding(val paper: ScoutPaper) : Phase

        /** The library already holds it: offer to open it. */
        data class Exists(val row: MendeleyClient.RemoteDocument) : Phase

        /** The paper could not be looked up. */
        data class Failed(val failure: ScoutAdd.Failure) : Phase
    }

    /** What to show when the paper is already in the library. */
    data class Existing(val row: MendeleyClient.RemoteDocument, val kind: String)

    var phase: Phase by mutableStateOf(
        if (existing != null) Phase.Exists(existing) else Phase.Loading,
    )
        private set

    /** A similar library paper, offered so the user can open it instead. */
    var similar: MendeleyClient.RemoteDocument? by mutableStateOf(null)
        private set

    /** When an add was refused, the reason: [phase] stays Ready and shows it. */
    var addFailure: ScoutAdd.Failure? by mutableStateOf(null)
        private set

    /** The paper shown and sent to the library. */
    val paper: ScoutPaper?
        get() = when (val now = phase) {
            is Phase.Ready -> now.paper
            is Phase.Adding -> now.paper
            is Phase.Exists -> ScoutPaper.fromLibrary(now.row)
            is Phase.Loading, is Phase.Failed -> null
        }

    /** What the library already holds, if it holds this paper. */
    val existing: Existing?
        get() = (phase as? Phase.Exists)?.let { Existing(it.row, kind(it.row, request)) }

    /** The library entry the user can open, if any. */
    val openable: MendeleyClient.RemoteDocument?
        get() = existing?.row?.takeIf(ScoutAdd::openable)

    /** Why the paper could not be looked up, or else why the add was refused. */
    val failure: ScoutAdd.Failure?
        get() = (phase as? Phase.Failed)?.failure ?: addFailure

    /** Whether there is a paper the user can add. */
    val offersAdd: Boolean
        get() = phase is Phase.Ready

    /**
     * Compares with equality, which works because Loading is a single object.
     */
    val isLoading: Boolean
        get() = phase == Phase.Loading

    val isAdding: Boolean
        get() = phase is Phase.Adding

    private var started = false

    /**
     * Look the paper up and know the library, unless it is already known.
     *
     * Runs only once; does nothing when the library is already known to hold
     * the paper.
     */
    suspend fun load() {
        // A second call returns here even while the first is still suspended, so overlapping
        // launches never run the lookup twice.
        if (started) return
        started = true
        // A model built with an existing row starts in Exists, so no lookup or library read is
        // needed.
        if (phase != Phase.Loading) return

        // Consult the library before any lookup; a failed read counts as empty.
        val rows = runCatching { local() }.getOrDefault(emptyList())

        ScoutAdd.localMatch(request, local = rows)?.let {
            phase = Phase.Exists(it)
            return
        }

        // The network flag is read now, at lookup time, so it reflects the setting when loading
        // starts rather than when the model was made.
        when (val outcome = ScoutAdd.lookup(request, api, networkLookup = networkLookup())) {
            is ScoutAdd.Result.Refused ->
                phase = Phase.Failed(outcome.failure)

            is ScoutAdd.Result.Done -> {
                val found = outcome.value
                // Check the looked-up paper against the library as well.
                val match = ScoutAdd.localMatch(request, found, rows)
                if (match != null) {
                    phase = Phase.Exists(match)
                } else {
                    // Only set on the Ready path, so a paper shown as Exists never also offers a
                    // similar one.
                    similar = ScoutAdd.similar(found.title, rows)
                    phase = Phase.Ready(found)
                }
            }
        }
    }

    /**
     * Add the paper, unless the library already holds it.
     *
     * Returns the added row, or null when nothing was added.
     */
    suspend fun add(): MendeleyClient.RemoteDocument? {
        // Only a Ready phase can add; while Adding, a second tap returns null and sends nothing.
        val paper = (phase as? Phase.Ready)?.paper ?: return null
        // Clears the previous refusal so the retry shows only its own outcome.
        addFailure = null
        phase = Phase.Adding(paper)

        // Re-read the library, since it may have changed between loading and the add.
        val rows = runCatching { local() }.getOrDefault(emptyList())

        return when (val added = ScoutAdd.add(paper, request, rows, api)) {
            is ScoutAdd.Result.Refused -> {
                addFailure = added.failure
                // A refused add returns to Ready with the same paper, so the user can retry while
                // addFailure explains the refusal.
                phase = Phase.Ready(paper)
                null
            }

            is ScoutAdd.Result.Done -> when (val outcome = added.value) {
                is ScoutAdd.Outcome.Added -> outcome.row
                is ScoutAdd.Outcome.AlreadyThere -> {
                    // Already in the library: show it instead of adding.
                    phase = Phase.Exists(outcome.row)
                    // Null here means nothing was written; the phase now shows the existing row.
                    null
                }
            }
        }
    }

    companion object {
        /** What the library matched the paper on: "DOI" or "arXiv". */
        fun kind(row: MendeleyClient.RemoteDocument, request: ScoutAddRequest): String {
            val doi = ScoutAdd.normalizedDoi(row.doi)
            // Falls back to "DOI" whenever the request has no arXiv id, even if the DOIs differ.
            // With request.arxiv set, a row whose normalized DOI differs from request.doi is
            // reported as "arXiv".
            return if (doi == request.doi || request.arxiv == null) "DOI" else "arXiv"
        }
    }
}
