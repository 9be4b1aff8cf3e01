/*
 * Coordinates desktop coach-mark hints through one shared singleton. Triggers queue hints with
 * offer, directly or through paperPlaced and markupMade, and controls publish their window rects
 * with anchorAt and drop them with detach. The host then calls tick with an env from env(). tick
 * shows at most one hint: the oldest pending hint that has an anchor and that HintRules allows.
 * start must run first, because until rules exist offer, featureUsed and tick return at once. A
 * shown hint leaves through close, featureUsed or withdrawal, and only withdrawal puts it back in
 * the queue.
 */
package com.bradania.desktop.ui.help

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.bradania.mendeley.help.HintEnv
import com.bradania.zotero.help.HintId
import com.bradania.zotero.help.HintRules
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * The desktop hint coordinator: collects offered hints, the anchors controls publish, and puts
 * the next allowed hint up on each [tick]. Whether a hint may show is [HintRules]'s call.
 */
object HintCenter {

    /**
     * Null until start; it doubles as the started flag and makes every other entry point a no-op
     * before then.
     */
    private var rules: HintRules? = null

    /** Hints offered by triggers, oldest first, waiting for the rules and an anchor. */
    private val pending = LinkedHashSet<HintId>()

    /** Published anchors: the registering composition's token and its window rect. */
    private val anchors = mutableStateMapOf<HintId, Pair<Any, Rect>>()

    /** False turns the launch offers and the periodic tick off (hints then only close). */
    var automatic: Boolean = true

    /** [start] has run. */
    val started: Boolean get() = rules != null

    /** The hint on screen, if any. */
    var showing: HintId? by mutableStateOf(null)
        /**
         * Compose state, so composables reading showing or showingAt recompose when a hint goes up
         * or down.
         */
        private set

    /** The window rect of the showing hint's anchor. */
    val showingAt: Rect? get() = showing?.let { anchors[it]?.second }

    /** A modal or the What's-new card is up. */
    var blockingUi: Boolean = false

    /** Whether the What's-new card showed this launch; null until that is decided. */
    var whatsNewThisLaunch: Boolean? by mutableStateOf(null)
        private set

    /**
     * Maps the undecided state (null) to false, which is what HintEnv receives before the
     * What's-new decision is made.
     */
    var whatsNewShownThisLaunch: Boolean
        get() = whatsNewThisLaunch == true
        set(value) {
            whatsNewThisLaunch = value
        }

    /** The app window is focused and shown; a hint is only up while it is. */
    private var active = true

    /** Builds the rules over the stored seen-set; the settle time runs from here. */
    fun start() {
        if (rules == null) rules = HintRules(PrefsHintStore)
    }

    /**
     * Needed because the var blockingUi already generates a JVM setter with this signature;
     * without the rename the two would clash.
     */
    @JvmName("updateBlockingUi")
    fun setBlockingUi(blocked: Boolean) {
        blockingUi = blocked
    }

    /**
     * Same clash avoidance, here with the generated setter of whatsNewShownThisLaunch.
     */
    @JvmName("updateWhatsNewShownThisLaunch")
    fun setWhatsNewShownThisLaunch(shown: Boolean) {
        whatsNewThisLaunch = shown
    }

    /** An inactive window takes its hint down (withdrawn, so it can come back). */
    fun setActive(value: Boolean) {
        active = value
        // Only deactivation acts; reactivation just lets the next tick show a hint again.
        if (!value) withdrawShowing()
    }

    /**
     * Before start this answers false for every hint.
     */
    fun isDone(id: HintId): Boolean = rules?.isDone(id) ?: false

    /** A trigger asks for [id]; it shows on a later tick once the rules allow it. */
    fun offer(id: HintId) {
        val r = rules ?: return
        // Adding an already-pending hint to the LinkedHashSet keeps its original position, so
        // re-offering never moves it back in the queue.
        if (r.isDone(id) || showing == id) return
        pending.add(id)
    }

    /** The user reached the feature on their own: the hint is no longer needed. */
    fun featureUsed(id: HintId) {
        // Removed from pending first, so the hint cannot come up on a later tick.
        val r = rules ?: return
        pending.remove(id)
        if (showing == id) {
            Analytics.hintClosed(id.key, Analytics.HintClose.USED)
            showing = null
        }
        // The rules are told even when the hint was only pending or never offered.
        r.featureUsed(id)
    }

    /** The hinted thing is on screen and seen where it lives, which answers the hint. */
    fun acknowledge(id: HintId) = featureUsed(id)

    /** A paper was placed on the shelf, which now holds [openCount] papers. */
    fun paperPlaced(openCount: Int, onFreeSurface: Boolean = false) {
        // Whether the reading-mode hint is offered is HintRules's decision; for example, opening a
        // second paper also offers OPEN_PAPERS.
        if (HintRules.offersReadingModeHint(openCount, onFreeSurface)) offer(HintId.READING_MODE)
        if (openCount >= 2) offer(HintId.OPEN_PAPERS)
    }

    /** A highlight or marker stroke was made: markups can go on to a research theme. */
    fun markupMade() = offer(HintId.RESEARCH_THEME)

    /** The coarse environment for [tick]; [userActive] is recent typing or pointer use. */
    fun env(userActive: Boolean): HintEnv = HintEnv(
        onboardingDone = AppPrefs.onboardingDone,
        blockingUi = blockingUi,
        userBusy = userActive,
        whatsNewShownThisLaunch = whatsNewShownThisLaunch,
    )

    /** Puts up the oldest offered hint that the rules allow and whose anchor is on screen. */
    fun tick(env: HintEnv) {
        val r = rules ?: return
        // The What's-new decision is taken before hints tick; no card by now means none this launch.
        if (whatsNewThisLaunch == null) whatsNewThisLaunch = false
        // Pruning happens before the pick, so a hint the rules marked done since it was offered
        // never shows.
        pending.removeAll { r.isDone(it) }
        val current = showing
        if (current != null) {
            // A hint whose anchor left the screen is withdrawn and offered again.
            if (anchors[current] == null) withdrawShowing()
            // While a hint is up nothing else is considered. This also returns right after a
            // withdrawal, so the next hint waits at least one more tick.
            return
        }
        if (!active) return
        // Pending order wins. For example, with pending [A, B], where A has no anchor and B is
        // anchored and allowed, B shows and A keeps its place.
        val next = pending.firstOrNull { anchors[it] != null && r.canShow(it, env) } ?: return
        pending.remove(next)
        // The rules record the showing before the state changes.
        r.shown(next)
        showing = next
        Analytics.hintShown(next.key)
    }

    /** The user dismissed the showing hint; [showMore] opens its guide section. */
    fun close(reason: Analytics.HintClose = Analytics.HintClose.OK, showMore: Boolean = false) {
        val id = showing ?: return
        showing = null
        rules?.closed(id)
        Analytics.hintClosed(id.key, reason)
        // The guide opens only after the close is recorded with the rules and analytics.
        if (showMore) DesktopGuide.open(id.slug, id.anchor)
    }

    fun anchorAt(id: HintId, token: Any, rect: Rect) {
        val now = anchors[id]
        // Writes only on a change. The token is compared by identity and the rect by value, so a
        // repeated identical publish does not touch the state map.
        if (now == null || now.first !== token || now.second != rect) anchors[id] = token to rect
    }

    /** Drops [id]'s anchor if [token] still owns it. */
    fun detach(id: HintId, token: Any) {
        // The token check keeps a leaving composition from removing an anchor that a newer
        // composition has already registered for the same hint.
        if (anchors[id]?.first === token) anchors.remove(id)
    }

    fun anchorGone(id: HintId, token: Any) = detach(id, token)

    private fun withdrawShowing() {
        val id = showing ?: return
        showing = null
        rules?.withdrawn(id)
        Analytics.hintClosed(id.key, Analytics.HintClose.WITHDRAWN)
        // The hint left pending when it was shown, so adding it now appends it behind hints
        // offered earlier.
        pending.add(id)
    }
}
