package com.bradania.desktop.ocr

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ocr.win.WindowsOcrEngine
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.stubs.hosts.TesseractOcrEngine
import com.bradania.zotero.pdf.ocr.OcrLayerCache
import com.bradania.zotero.pdf.ocr.OcrStore
import com.bradania.zotero.pdf.ocr.OcrTextLayerCache
import com.bradania.zotero.ui.AppPrefs
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The desktop face of the OCR feature.
 *
 * Composes the engine ([TextRecognitionEngine]), the language planner ([OcrLanguagePlan]),
 * the layer cache ([OcrLayerCache]) and the persistent store ([OcrStore]).
 *
 * Availability is probed lazily and off the Main thread by [ensureProbed]/[refresh]; the
 * state is plain Compose state so Settings and the reader observe one source of truth.
 */
object DesktopOcr {
    const val PAID_SURFACE = false

    /**
     * SupervisorJob keeps one failed probe from cancelling the scope for later probes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The platform engine. Replaceable, e.g. by a test. */
    @Volatile
    var engine: TextRecognitionEngine = defaultEngine()

    /** The cache the document route consults. Defaults to the shared cache. */
    @Volatile
    var cache: OcrLayerCache = OcrTextLayerCache.shared

    /** The persistent index of what has been recognized. Defaults to the active account's store. */
    @Volatile
    var store: () -> OcrStore? = { OcrStore.forActiveAccount(DesktopPlatform.context) }

    /** The languages the reader reads, most preferred first. Defaults to the UI and system languages. */
    @Volatile
    var wantedLanguages: () -> List<Locale> = {
        listOf(Strings.locale, Strings.systemLocale).distinct()
    }

    /** The last probe result, or null before the first probe has run. */
    var availability: OcrAvailability? by mutableStateOf(null)
        private set

    /** true while a probe is in flight — drives a "checking…" state and disables re-checks. */
    var probing: Boolean by mutableStateOf(false)
        private set

    private var probeJob: Job? = null

    /** Whether OCR is offered on this platform at all: false when no platform engine is in use
     *  or the probe reported [OcrAvailability.NotWindows]. */
    val supported: Boolean
        get() = engine !== NotWindowsEngine && availability != OcrAvailability.NotWindows

    /**
     * The recognition languages the engine reports as installed. Empty unless recognition
     * is available.
     */
    val installed: List<OcrLanguage>
        get() = when (val status = availability) {
            is OcrAvailability.Available -> status.languages
            else -> emptyList()
        }

    /**
     * The resolved recognition plan for the CURRENT wanted languages, so Settings can
     * disclose exactly the substitution that will happen.
     */
    val plan: OcrLanguagePlan
        get() = OcrLanguagePlan.choose(wantedLanguages(), installed)

    fun ensureProbed() {
        // Only probes once: after any result, including an unavailable one, re-checking needs an
        // explicit refresh.
        if (availability == null && probeJob?.isActive != true) refresh()
    }

    fun refresh(): Job {
        // An in-flight probe is returned instead of starting a second one, so repeated refreshes
        // share one result.
        probeJob?.let { if (it.isActive) return it }
        // Set before launch so observers see the checking state without waiting for the coroutine
        // to be scheduled.
        probing = true
        val job = scope.launch {
            try {
                availability = probeNow(refresh = true)
            } finally {
                // Cleared in finally so a failed or cancelled probe never leaves the checking
                // state stuck on.
                probing = false
            }
        }
        probeJob = job
        return job
    }

    /** Availability computed ON DEMAND and cached, for suspend callers that need ground truth
     *  before recognizing. The lazy [ensureProbed] path is for composition. */
    suspend fun availabilityNow(): OcrAvailability {
        // A cached result is returned without consulting the engine; a plain probe is not forced
        // to refresh.
        availability?.let { return it }
        val probed = probeNow(refresh = false)
        availability = probed
        return probed
    }

    /** The one probe implementation; runs the engine interruptibly on the IO dispatcher. */
    private suspend fun probeNow(refresh: Boolean): OcrAvailability = runInterruptible(Dispatchers.IO) {
        engine.availability(refresh)
    }

    /**
     * Whether recognition is enabled in [AppPrefs]; the paper itself is not consulted.
     */
    fun mayRecognize(paper: OpenPaper): Boolean =
        AppPrefs.ocrEnabled

    // ── Persistence (the Settings block and reader "rebuild" action) ──────────────────────

    /** Bytes the OCR index occupies, or 0 when there is no store. */
    suspend fun storedBytes(): Long = withContext(Dispatchers.IO) { store()?.totalSize() ?: 0L }

    /** Delete every entry and every stored layer. */
    suspend fun clearStored() = withContext(Dispatchers.IO) { store()?.removeAll() }

    // ── Accounting (which open documents still want their layer) ──────────────────────────

    private val holders = HashMap<String, Int>()

    /** One open reference per document route. Symmetric with [release]. */
    internal fun hold(key: String) {
        synchronized(holders) { holders[key] = (holders[key] ?: 0) + 1 }
    }

    /** Drop one reference. The layer is released only once the LAST holder is gone — so an
     *  earlier screen leaving can never remove a layer a later screen is still rendering. */
    internal fun release(key: String) {
        // The count change and the "last holder" decision happen under one lock, so two concurrent
        // releases cannot both see themselves as last; the eviction itself runs outside the lock.
        val last = synchronized(holders) {
            val remaining = (holders[key] ?: 0) - 1
            // An unmatched release drops to -1 and removes the key rather than storing a negative
            // count, so a later hold starts again from 1.
            if (remaining <= 0) holders.remove(key) else holders[key] = remaining
            remaining <= 0
        }
        // A key with no holders left has its layer evicted from the current cache.
        if (last) cache.evict(key)
    }

    /** Test seam: clear chosen state between cases. */
    fun resetForTesting(testEngine: TextRecognitionEngine? = null) {
        engine = testEngine ?: defaultEngine()
        availability = null
        // Dropped without cancelling, so a probe from a previous case may still complete and write
        // availability.
        probeJob = null
        synchronized(holders) { holders.clear() }
    }

    /**
     * Setting the system property bradania.ocr.engine to "off" selects the inert engine even on
     * Windows; "tesseract" selects the tesseract stand-in off Windows.
     */
    private fun defaultEngine(): TextRecognitionEngine =
        if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS &&
            System.getProperty("bradania.ocr.engine") != "off"
        ) {
            WindowsOcrEngine()
        } else if (System.getProperty("bradania.ocr.engine") == "tesseract") {
            TesseractOcrEngine()
        } else {
            NotWindowsEngine
        }

    /** The engine used off Windows or when switched off; reports NotWindows and recognizes nothing. */
    object NotWindowsEngine : TextRecognitionEngine {
        override fun availability(refresh: Boolean): OcrAvailability = OcrAvailability.NotWindows
        /**
         * Returning null for every image means recognition yields nothing here rather than
         * throwing.
         */
        override fun recognize(image: OcrImage, languageTag: String): Nothing? = null
    }
}
