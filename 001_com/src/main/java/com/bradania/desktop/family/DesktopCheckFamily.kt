package com.bradania.desktop.family

import android.util.Log

import androidx.compose.runtime.snapshotFlow

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.CoreCompat
import com.bradania.family.FamilyEdition
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.LicenseVerifier
import com.bradania.mendeley.family.check.CheckTextFiles
import com.bradania.mendeley.family.check.CheckTextLibrary
import com.bradania.mendeley.family.check.CheckTextLibraryIndex
import com.bradania.mendeley.family.check.CheckTextResponder
import com.bradania.mendeley.family.check.CheckTextWorker
import com.bradania.mendeley.family.check.CheckTrailMarks
import com.bradania.mendeley.family.check.CheckTrailState
import com.bradania.mendeley.family.check.LocalCheckTextPdfs
import com.bradania.mendeley.mendeley.AccountStore

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The Desktop host of the Check edition: it polls the family's check
 * folder and answers the text requests found there through a
 * [CheckTextResponder].
 */
object DesktopCheckFamily {

    private const val TAG = "BradaniaCheck"

    internal const val POLL_MILLIS = 10_000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the poll loop or the entitlement
     * collector.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var responder: CheckTextResponder? = null
    private val running = AtomicBoolean(false)

    /** Whether a paper is open in the reader. */
    @Volatile
    var paperOpen = false

    /** The edition id, taken from the LaTeX family. */
    val edition: String
        get() = DesktopLaTeXFamily.edition

    /** The check folder inside the family directory. */
    fun root(family: DesktopFamilyFolder = DesktopFamilyFolder.current): File =
        File(family.dir, "check")

    /** Whether the Check edition is installed; an unreadable folder counts as not installed. */
    fun checkInstalled(
        family: DesktopFamilyFolder = DesktopFamilyFolder.current,
    ): Boolean =
        runCatching { family.installedEditions() }
            .getOrDefault(emptySet()).contains(FamilyEdition.CHECK.id)

    private val verifier: LicenseVerifier by lazy {
        LicenseVerifier(
            LicenseVerifier.parseKeys("WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0"),
        )
    }

    /** Whether the family's owner license proves a Pro purchase of Check. */
    fun proProven(
        family: DesktopFamilyFolder = DesktopFamilyFolder.current,
        licenses: LicenseVerifier = verifier,
    ): Boolean {
        // With no owner license on file the purchase is treated as unproven.
        val claim = family.checkOwnerLicense() ?: return false
        return licenses.isBoughtPro(claim, FamilyEdition.CHECK.id)
    }

    /** Start draining the check folder; safe to call more than once. */
    fun install() {
        if (responder != null) return
        // Seeded synchronously so the trail state is right before the first snapshot emission
        // arrives.
        CheckTrailState.unlocked = BillingStore.entitlements.isUnlocked()
        scope.launch {
            // Snapshot reads are tracked, so each change to the entitlements' unlocked state is
            // mirrored; distinctUntilChanged drops repeats.
            snapshotFlow { BillingStore.entitlements.isUnlocked() }
                .distinctUntilChanged()
                .collect { CheckTrailState.unlocked = it }
        }
        // Assigned before the poll loop starts, so the first tick finds a responder.
        responder = responder()
        scope.launch {
            // The loop never ends on its own; it stops only when the scope is cancelled. Each wait
            // starts after a pass finishes, so passes are at least POLL_MILLIS apart.
            while (true) {
                tick()
                delay(POLL_MILLIS)
            }
        }
    }

    /**
     * Builds the responder. The family folder is resolved each time it
     * is needed, so a folder change is picked up without a restart.
     */
    internal fun responder(
        family: () -> DesktopFamilyFolder = { DesktopFamilyFolder.current },
    ): CheckTextResponder =
        CheckTextResponder(
            edition = edition,
            root = {
                val resolved = family().also { it.keepPrivate() }
                root(resolved)
            },
            checkInstalled = { checkInstalled(family()) },
            ownerProven = { proProven(family()) },
            requests = { CheckTextFiles.requests(root(family())) },
            library = { library() },
            worker = CheckTextWorker(
                LocalCheckTextPdfs(
                    cacheDir = FigureCacheDirFunction(FigureTableExtractor),
                    prepare = CoreCompatReadingPrepareFunction(CoreCompat),
                ),
                { paperOpenState() },
            ),
            accountId = { AccountStore.activeId },
        )

    /** Runs one pass right away, outside the poll schedule. */
    fun onForeground() {
        // Goes through the same running flag as the schedule, so it may do nothing if a pass is
        // under way.
        scope.launch {
            tick()
        }
    }

    /**
     * Refreshes the trail marks, then runs one responder pass unless a
     * pass is already running.
     */
    internal suspend fun tick(trails: suspend () -> Unit = ::refreshTrails) {
        // A failure reading the trails is only logged, so the responder pass below still runs.
        runCatching { trails() }.onFailure {
            Log.w(TAG, "check trails: ${it::class.simpleName}")
        }
        val active = responder ?: return
        // The flag keeps a foreground pass and a scheduled pass from running the responder at
        // once; a caller that loses the race skips this pass instead of waiting.
        if (!running.compareAndSet(false, true)) return
        try {
            // Only the exception's class name is logged, not its message; a pass with zero answers
            // logs nothing.
            runCatching { active.pass(null) }
                .onFailure { Log.w(TAG, "check texts: ${it::class.simpleName}") }
                .getOrNull()
                ?.takeIf { it.answered > 0 }
                ?.let { Log.i(TAG, "answered ${it.answered}") }
        } finally {
            // Cleared in finally so a pass that throws or is cancelled still lets later ticks run.
            running.set(false)
        }
    }

    private suspend fun refreshTrails() {
        // When Check is not installed the marks are cleared to an empty list rather than left at
        // their last value.
        val marks = if (checkInstalled()) CheckTrailMarks.read(
            File(root(), "trails"),
        ) else emptyList()
        // The marks are published on the main dispatcher, while the read above stays on the IO
        // scope.
        withContext(Dispatchers.Main) { publishTrails(marks) }
    }

    /** The Mendeley library index for the active account. */
    internal suspend fun library(): CheckTextLibraryIndex =
        CheckTextLibrary.mendeley(
            DesktopPlatform.context,
            AccountStore.activeId,
            edition,
        ) ?: CheckTextLibraryIndex(edition, emptyList())
}
