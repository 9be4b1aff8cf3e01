package com.bradania.desktop.ocr

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ocr.win.WindowsOcrEngine
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.pdf.ocr.OcrLayerCache
import com.bradania.zotero.pdf.ocr.OcrStore
import com.bradania.zotero.pdf.ocr.OcrTextLayerCache
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Desktop process-wide OCR state. Every seam is injectable: tests drive
 * [resetForTesting] with a fake engine instead of the real Windows OCR.
 */
object DesktopOcr {
  /** The recognition backend: Windows Runtime OCR on Windows, nothing elsewhere. */
  @Volatile var engine: TextRecognitionEngine = defaultEngine()

  /** Where recognized layers are held. */
  @Volatile var cache: OcrLayerCache = OcrTextLayerCache.shared

  /** Where completed work persists. Resolved per active account. */
  @Volatile var store: () -> OcrStore = { OcrStore.forActiveAccount(DesktopPlatform.context) }

  /** The languages the user wants recognized, in preference order. */
  @Volatile var wantedLanguages: () -> List<Locale> = { listOf(Strings.locale, Strings.systemLocale).distinct() }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var probeJob: Job? = null
  /**
   * Reference count per cache key; entries exist only while the count is positive.
   */
  private val holders = HashMap<String, Int>()

  const val PAID_SURFACE: Boolean = false

  var availability: OcrAvailability? by singletonStateOf(null)
    private set

  /** True while an availability probe is running. */
  var probing: Boolean by singletonStateOf(false)
    private set

  /** Supported ≠ installed: a documented state, not an error. */
  val supported: Boolean get() = engine !== NotWindowsEngine && availability != OcrAvailability.NotWindows

  /**
   * Empty whenever availability is unknown, NotWindows or any state other than Available.
   */
  val installed: List<OcrLanguage> get() = (availability as? OcrAvailability.Available)?.languages.orEmpty()

  /**
   * Recomputed on every read, so a changed locale or a finished probe is reflected without
   * caching.
   */
  val plan: OcrLanguagePlan get() = OcrLanguagePlan.choose(wantedLanguages(), installed)

  /** Starts a probe when availability is unknown and none is running. */
  fun ensureProbed() { if (availability == null && probeJob?.isActive != true) refresh() }

  fun refresh(): Job {
    // A running probe is reused, so overlapping refresh calls share one job and one engine query.
    probeJob?.takeIf { it.isActive }?.let { return it }
    probing = true
    return scope.launch {
      try {
        availability = probeNow(refresh = true)
      } finally {
        // Cleared in finally so a failed or cancelled probe never leaves the flag stuck on;
        // availability keeps its previous value then.
        probing = false
      }
    }.also { probeJob = it }
  }

  /** The known availability, or a fresh probe whose answer is then kept. */
  suspend fun availabilityNow(): OcrAvailability = availability ?: probeNow(refresh = false).also { availability = it }

  /** Asks the engine on the IO dispatcher. */
  private suspend fun probeNow(refresh: Boolean): OcrAvailability =
    runInterruptible(Dispatchers.IO) { engine.availability(refresh) }

  /** Auto-recognition policy: the user's toggle, nothing else. */
  fun mayRecognize(paper: OpenPaper): Boolean = AppPrefs.ocrEnabled

  /** Bytes used by completed work. */
  suspend fun storedBytes(): Long = withContext(Dispatchers.IO) { store().usedBytes() }

  /** Removes completed OCR work from the store. */
  suspend fun clearStored() { withContext(Dispatchers.IO) { store().clear() } }

  // --- Layer residency ------------------------------------------------------

  internal fun hold(key: String) { synchronized(holders) { holders[key] = (holders[key] ?: 0) + 1 } }

  /** Evicts the cached layer once its last holder releases it. */
  internal fun release(key: String) {
    // Counting and removal happen under the lock, but eviction runs outside it so cache work never
    // blocks other holders; a release with no matching hold still counts as the last one.
    val last = synchronized(holders) {
      val remaining = (holders[key] ?: 0) - 1
      if (remaining <= 0) { holders.remove(key); true } else { holders[key] = remaining; false }
    }
    if (last) cache.evict(key)
  }

  /** Test seam: reset process state between cases. */
  fun resetForTesting(testEngine: TextRecognitionEngine? = null) {
    engine = testEngine ?: defaultEngine()
    availability = null
    // Dropped without cancelling, so a probe started before the reset can still write availability
    // afterwards.
    probeJob = null
    synchronized(holders) { holders.clear() }
  }

  private fun defaultEngine(): TextRecognitionEngine =
    if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS && System.getProperty("bradania.ocr.engine") != "off") {
      WindowsOcrEngine()
    } else NotWindowsEngine

  object NotWindowsEngine : TextRecognitionEngine {
    override fun availability(refresh: Boolean): OcrAvailability = OcrAvailability.NotWindows

    /**
     * Returns null for every image, so recognition on this engine always yields no text.
     */
    override fun recognize(image: OcrImage, languageTag: String): Nothing? = null
  }
}
