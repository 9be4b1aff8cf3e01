package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.singletonStateOf

/**
 * Closes the **seam between a failed open and the purchase**: when a paper failed to open and
 * the user meets a paywall gate, the repair (opening that paper again) is offered *before* the
 * paywall. The intercept fires **once, at the gate tap**, only in the state described by
 * [Rule]; otherwise the purchase surface is left as it is.
 */
object OpenRepairFirst {

    /** Persisted failure causes, stored by their wire form. */
    enum class Cause(val wire: String) {
        NOT_FOUND("not_found"),
        NOT_CONFIGURED(Analytics.FailureReason.NOT_CONFIGURED.wire);

        companion object {
            /**
             * A null or unknown reason matches no entry and yields null.
             */
            fun of(reason: String?): Cause? = entries.firstOrNull { it.wire == reason }
        }
    }

    /** The paper whose last open failed, and why. */
    data class Pending(val documentId: String, val cause: Cause)

    /** Every input the policy needs, as plain values, so [Rule] stays pure. */
    data class Facts(
        val trialAvailable: Boolean,
        val hasLibraryAccount: Boolean = true,
        val ownPapersOpened: Int,
        val pendingDocumentId: String?,
        val pendingIsInLibrary: Boolean,
    )

    /** A request to open a paper; [serial] keeps repeated requests for the same paper distinct. */
    data class OpenRequest(val documentId: String, val serial: Long)

    /** Pure: answers *true* only for a gate in [gates], with a library account, a trial
     *  available, no own paper opened yet, and a pending paper that is still in the library. */
    object Rule {
        /**
         * Gates outside this set never trigger a repair, whatever the other facts.
         */
        val gates: Set<Analytics.PaywallGate> = setOf(
            Analytics.PaywallGate.DOWNLOAD,
            Analytics.PaywallGate.SYNC,
            Analytics.PaywallGate.SECOND_PAPER,
        )

        /**
         * Order of the checks does not change the result; every condition must hold.
         */
        fun repairsInstead(gate: Analytics.PaywallGate, facts: Facts): Boolean =
            facts.hasLibraryAccount &&
                facts.trialAvailable &&
                facts.ownPapersOpened == 0 &&
                gate in gates &&
                facts.pendingDocumentId != null &&
                facts.pendingIsInLibrary
    }

    // Preferences file and keys holding the pending failed open.
    const val PREFS = "open-repair"
    /**
     * Both keys are written together and removed together; a lone cause without an id reads as no
     * pending paper.
     */
    const val KEY_PENDING_DOCUMENT = "bradania.openRepair.pendingDocument"
    const val KEY_PENDING_CAUSE = "bradania.openRepair.pendingCause"

    @Volatile private var store: SharedPreferences? = null

    /** The composition root wires the library check; unwired, a pending paper counts as not
     *  in the library. */
    @Volatile var libraryHas: ((String) -> Boolean)? = null

    /** Observable so a requested open wakes the already-composed UI. Holds at most one
     *  request; a newer one replaces it. */
    var openRequested: OpenRequest? by singletonStateOf<OpenRequest?>(null)
        private set

    /**
     * Only read and written inside the synchronized requestOpen.
     */
    private var serial: Long = 0L

    /** Wires the store from the application context. */
    fun init(context: Context) {
        // The application context keeps the store from holding an activity.
        useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    internal fun useStore(prefs: SharedPreferences?) {
        store = prefs
        // Swapping the store also drops any queued open request and clears repairing, so no state
        // from the previous store carries over.
        openRequested = null
        repairing = false
    }

    /** At most one entry per install: the user's most recent failed open. */
    fun getPending(): Pending? {
        val prefs = store ?: return null
        // An empty stored id counts as no pending paper, the same as a missing key.
        val id = prefs.getString(KEY_PENDING_DOCUMENT, null)?.takeIf { it.isNotEmpty() } ?: return null
        // A stored id with no cause, or an unrecognised cause, reads back as NOT_FOUND, so a
        // pending paper is never dropped for want of a cause.
        val cause = Cause.of(prefs.getString(KEY_PENDING_CAUSE, null)) ?: Cause.NOT_FOUND
        return Pending(id, cause)
    }

    /** Called when an open fails; records the paper and its cause. A reason that matches no
     *  [Cause] records nothing. */
    fun noteOpenFailed(documentId: String, reason: String) {
        // The cause is checked before the store, so an unknown reason is ignored even when no
        // store is wired.
        val cause = Cause.of(reason) ?: return
        val prefs = store ?: return
        prefs.edit()
            .putString(KEY_PENDING_DOCUMENT, documentId)
            .putString(KEY_PENDING_CAUSE, cause.wire)
            .apply()
    }

    /** Any successful open retires the repair: the pending state is deleted outright. */
    fun noteOwnPaperOpened() {
        val prefs = store ?: return
        // Skips the write entirely when neither key exists, so the common success path costs no
        // edit.
        if (!prefs.contains(KEY_PENDING_DOCUMENT) && !prefs.contains(KEY_PENDING_CAUSE)) return
        prefs.edit().remove(KEY_PENDING_DOCUMENT).remove(KEY_PENDING_CAUSE).apply()
    }

    /** Returns the requested paper's id, if any, and clears the request. */
    @Synchronized
    fun takeOpenRequest(): String? = openRequested?.documentId.also { openRequested = null }

    /** Replaces any pending request with a new, freshly numbered one. */
    @Synchronized
    private fun requestOpen(documentId: String) {
        // Incrementing before building the request makes each serial unique, so requesting the
        // same paper twice still yields a distinct value that observers see as a change.
        serial += 1L
        openRequested = OpenRequest(documentId, serial)
    }

    /** Set while a repair is in progress: a wall hit meanwhile falls through to the paywall. */
    @Volatile
    var repairing: Boolean = false
        private set

    /** Mark the start and the end of a repair. */
    fun beginRepair() { repairing = true }
    fun endRepair() { repairing = false }

    /** Gathers the inputs for [Rule]: the pending paper, whether the library still has it, and
     *  whether the edition has a library account. [ownPapersOpened] defaults to the first-steps
     *  checklist's count of opened papers. */
    fun facts(
        trialAvailable: Boolean,
        ownPapersOpened: Int = FirstStepsChecklist.progress.papers.size,
    ): Facts {
        val pending = getPending()
        return Facts(
            trialAvailable = trialAvailable,
            hasLibraryAccount = BradaniaEdition.current.hasLibraryAccount,
            ownPapersOpened = ownPapersOpened,
            pendingDocumentId = pending?.documentId,
            pendingIsInLibrary = pending?.documentId?.let { libraryHas?.invoke(it) } ?: false,
        )
    }

    /** If the rule applies, reports the repair on its cause, requests the open of the pending
     *  paper and answers `true`; otherwise answers `false` and changes nothing. The pending
     *  state is left in place either way. */
    fun repairsInstead(
        gate: Analytics.PaywallGate,
        trialAvailable: Boolean,
        ownPapersOpened: Int = FirstStepsChecklist.progress.papers.size,
    ): Boolean {
        // A gate hit while a repair is already running must reach the paywall; intercepting again
        // would loop the user back into the same open.
        if (repairing) return false
        val pending = getPending() ?: return false
        // Rule reads the pending paper again through facts; the early getPending above only
        // supplies the id and cause for reporting and the request.
        if (!Rule.repairsInstead(gate, facts(trialAvailable, ownPapersOpened))) return false
        Analytics.purchaseRepairFirst(gate, pending.cause)
        requestOpen(pending.documentId)
        return true
    }
}
