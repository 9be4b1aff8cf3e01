package com.bradania.desktop.plugin

import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.Doorbell
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Background arm of the phone hand-off. Polls each paired device's doorbell
 * and answers a ring: serves the document the device named and reports the
 * outcome back so the phone can tell the person whether it worked.
 *
 * A hands-off hand-off has to stay *visible*, so when nothing stands in the
 * way and the phone has not heard from the listener for ten minutes, it says
 * so. A ring that cannot be answered says that instead at once, and says it
 * once (see [Served]).
 */
class DoorbellListener(
  private val devices: PairedDevices,
  /** `(doc_id, language, progress)` → the code reported back to the phone.
   *  Throws [NotReady] when the document cannot be served. */
  private val serve: suspend (doc: String, language: String, progress: () -> Unit) -> Int,
  /** Why the ringing side cannot be served right now, or null when it can.
   *  Checked before anything is built: a ring must be refused at once, not
   *  after a translation runs to waste. */
  private val notReady: () -> String?,
  private val interval: Long = POLL_INTERVAL_MS,
  private val endpoint: String = Doorbell.ENDPOINT,
  // Where "what have you answered, and how" is remembered between polls.
  // In memory it would not survive a restart.
  private val ledgerFile: File =
    File(DesktopPlatform.dataDir, "plugin/doorbell-served.json"),
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var loop: Job? = null

  // device id → when the phone was last shown anything, be it an answer, a
  // not-ready answer, or the keep-alive below.
  private val lastSpoke = HashMap<String, Long>()

  val running: Boolean get() = loop?.isActive == true

  @Synchronized
  fun start() {
    // Holding the lock makes a second start() a no-op while the loop runs.
    if (loop?.isActive == true) return
    loop = scope.launch {
      while (isActive) {
        try {
          poll()
        } catch (c: CancellationException) {
          // Rethrown so that stop() ends the loop instead of logging the cancellation as a failed
          // poll.
          throw c
        } catch (t: Throwable) {
          Log.w(TAG, "doorbell poll failed: ${t::class.simpleName}: ${t.message}")
        }
        // The delay also runs after a failed poll, so errors cannot turn the loop into a busy
        // spin.
        delay(interval)
      }
    }
  }

  @Synchronized
  fun stop() {
    loop?.cancel()
    loop = null
  }

  internal suspend fun poll() {
    val ledger = loadLedger()
    var changed = false
    // Read once per poll, so every device in this pass is judged against the same blocker.
    val blocker = notReady()
    for (device in devices.readers()) {
      val state = Doorbell.read(device.key, endpoint) ?: continue
      val ring = state.ring
      val ringId = state.ringId
      if (ring != null && ringId != null) {
        // A ring is answered only when both the ring and its id are present.
        val row = answer(device, ring, ringId, Served.of(ledger.optJSONObject(device.id)), blocker)
        if (row != null) {
          ledger.put(device.id, row.toJson())
          changed = true
        }
      }

      // Keep the conversation alive when it has been a while, so a listener
      // that is working does not look like one that has died. Only while
      // nothing is turning rings away.
      if (blocker == null && clock() - (lastSpoke[device.id] ?: 0L) >= 600_000L) {
        say(device, Doorbell.Receipt(done = 0, beat = true))
      }
    }
    // The file is written at most once per poll, and only when some row changed.
    if (changed) saveLedger(ledger)
  }

  /**
   * Answers one ring, given what the ledger remembers about this device.
   * Returns the mark to keep, or null when there is nothing new to remember.
   */
  private suspend fun answer(
    device: PairedDevices.Device,
    ring: Doorbell.Ring,
    ringId: String,
    before: Served?,
    reason: String?,
  ): Served? {
    // A mark left by an earlier ring does not count; a new ring id is always handled as unseen.
    val last = before?.takeIf { it.ring == ringId }

    if (last != null) {
      if (last.state == Served.DONE) return null // answered, and heard by the phone

      // Machine reasons are retried when the blocker clears; any other
      // refusal is retried only after a cooldown.
      val again = if (last.reason in MACHINE_REASONS) reason == null
      else clock() - last.triedAt >= PAPER_RETRY_MS
      // A machine reason is retried only once this poll's blocker is null. Any other reason waits
      // PAPER_RETRY_MS: a refusal at 1_000 becomes retryable from 301_000.
      if (!again) return null
    }

    // A ring that cannot be answered is refused when it is seen, and only
    // once for the same reason.
    if (reason != null) {
      // No row is returned here, so triedAt keeps the time of the first refusal.
      if (last?.reason == reason) return null // already having said
      say(device, Doorbell.Receipt(done = 0, error = reason))
      return Served(ringId, Served.REFUSED, reason, clock())
    }

    val receipt = try {
      Doorbell.Receipt(done = serve(ring.documentId, ring.language) {
        // Tells the phone the transfer has started before it completes.
        say(device, Doorbell.Receipt(done = 0, working = true))
      })
    } catch (c: CancellationException) {
      // A real cancellation ends the loop; it is not a poll that failed.
      throw c
    } catch (e: NotReady) {
      // The thrown reason is stored as given; if it is in MACHINE_REASONS, the ring is retried
      // once the blocker clears.
      Doorbell.Receipt(done = 0, error = e.reason)
    } catch (e: Exception) {
      // The loop must survive a failed translation to answer the next ring.
      Log.w(TAG, "ring: ${e::class.simpleName}: ${e.message}")
      // Any other failure is stored as FAILED, which waits for the paper cooldown unless
      // MACHINE_REASONS contains it.
      Doorbell.Receipt(done = 0, error = FAILED)
    }

    // A served ring is marked done only once the phone has accepted the report;
    // otherwise nothing is remembered and the ring is answered again.
    if (receipt.error == null) return if (heard(device, receipt)) Served(ringId, Served.DONE, null, clock()) else null
    // A refusal already given for this ring is not repeated.
    if (receipt.error != last?.reason) say(device, receipt)
    return Served(ringId, Served.REFUSED, receipt.error, clock())
  }

  /**
   * A ring's fate, remembered beyond the poll that dealt with it.
   *
   * Two answers are kept rather than one, because one is final and one is not:
   * `done` is (the phone has it), a refusal merely was not *then*.
   */
  private data class Served(
    val ring: String,
    val state: String,
    /** Why it was not finished, or null when it was. */
    val reason: String?,
    /** When the attempt that produced this was made. */
    val triedAt: Long,
  ) {
    fun toJson(): JSONObject =
      JSONObject().put("ring", ring).put("state", state).put("triedAt", triedAt).apply {
        // A null reason is left out of the JSON, and of() reads a blank one back as null.
        if (reason != null) put("reason", reason)
      }

    companion object {
      const val DONE = "done"
      const val REFUSED = "refused"

      fun of(json: JSONObject?): Served? {
        json ?: return null
        // A row with no ring id reads as no row, so the next ring is handled as new.
        val ring = json.optString("ring").takeIf { it.isNotBlank() } ?: return null
        val state = json.optString("state")
        return Served(
          ring = ring,
          state = state,
          reason = json.optString("reason").takeIf { it.isNotBlank() },
          triedAt = json.optLong("triedAt", 0L),
        )
      }
    }
  }

  // Absent or unreadable — both start empty.
  private fun loadLedger(): JSONObject =
    runCatching { JSONObject(ledgerFile.readText()) }.getOrDefault(JSONObject())

  private fun saveLedger(ledger: JSONObject) {
    try {
      ledgerFile.parentFile?.mkdirs()
      ledgerFile.writeText(ledger.toString())
    } catch (t: Throwable) {
      // A failed write is only logged; the next poll works from whatever the file still holds.
      Log.w(TAG, "doorbell ledger not written: ${t::class.simpleName}")
    }
  }

  private fun say(device: PairedDevices.Device, receipt: Doorbell.Receipt) {
    // lastSpoke moves only when the report is accepted, so a failed keep-alive is tried again on
    // the next poll.
    heard(device, receipt)
  }

  private fun heard(device: PairedDevices.Device, receipt: Doorbell.Receipt): Boolean {
    val ok = Doorbell.report(device.key, receipt, endpoint)
    if (ok) lastSpoke[device.id] = clock()
    return ok
  }

  companion object {
    const val TAG = "BradaniaTranslate"

    /** Default gap between polls: 30 s. */
    const val POLL_INTERVAL_MS: Long = 30_000

    /** How long a ring refused for a reason outside [MACHINE_REASONS] waits
     *  before it is tried again. */
    const val PAPER_RETRY_MS: Long = 5 * 60_000

    /**
     * Refusals a poll can correct for itself: a ring refused for one of these
     * is retried as soon as [notReady] reports nothing in the way.
     */
    val MACHINE_REASONS: Set<String> =
      ResidentReason.MACHINE

    /** Reason reported when serving a ring fails unexpectedly. */
    const val FAILED = "failed"
  }
}
