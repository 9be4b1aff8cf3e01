/*
 * Keeps the progress of the sort-index sweep in a SharedPreferences file for each account, as the
 * backing store for SortIndexSweep.State. The start offset and finished flag for each scope go
 * under keys built from the scope key. The done version, the fixed total and the stop-reported
 * flag are shared by the whole file. Writes use apply, so later reads through the same preferences
 * object see them at once while the disk write runs in the background.
 */
package com.bradania.zotero.annotations

import android.content.Context
import com.bradania.zotero.zotero.AccountStore
import kotlin.ranges.coerceAtLeast

/** Persists sweep progress, the fixed total and the done/stop-reported flags. */
class SortIndexSweepStore(context: Context, userId: String = AccountStore.activeIdOrAnonymous) :
  SortIndexSweep.State {
  private val prefs =
    context.applicationContext.getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE)

  /**
   * -1 marks an absent value and any negative value reads as null, so version 0 still counts as
   * done.
   */
  override fun doneVersion(): Int? = prefs.getInt(KEY_DONE_VERSION, -1).takeIf { it >= 0 }

  override fun markDone(version: Int) {
    prefs.edit().putInt(KEY_DONE_VERSION, version).apply()
  }

  /**
   * A negative stored offset reads as 0, matching the clamp in record.
   */
  override fun start(scopeKey: String): Int = prefs.getInt(startKey(scopeKey), 0).coerceAtLeast(0)

  override fun isFinished(scopeKey: String): Boolean = prefs.getBoolean(finishedKey(scopeKey), false)

  override fun record(scopeKey: String, nextStart: Int, finished: Boolean) {
    prefs.edit()
      .putInt(startKey(scopeKey), nextStart.coerceAtLeast(0))
      .putBoolean(finishedKey(scopeKey), finished)
      .apply()
  }

  override fun fixed(): Int = prefs.getInt(KEY_FIXED, 0)

  override fun addFixed(count: Int) {
    // Zero or negative counts are ignored, so the total only grows; with 3 stored, addFixed(2)
    // stores 5.
    if (count <= 0) return
    prefs.edit().putInt(KEY_FIXED, fixed() + count).apply()
  }

  override fun stopReported(): Boolean = prefs.getBoolean(KEY_STOP_REPORTED, false)

  override fun markStopReported() {
    prefs.edit().putBoolean(KEY_STOP_REPORTED, true).apply()
  }

  // An empty scope key maps to "user".
  private fun scopeName(scopeKey: String) = scopeKey.ifEmpty { "user" }

  private fun startKey(scopeKey: String) = "start.${scopeName(scopeKey)}"

  private fun finishedKey(scopeKey: String) = "finished.${scopeName(scopeKey)}"

  companion object {
    const val PREFS = "sort_index_sweep"
    private const val KEY_DONE_VERSION = "doneVersion"
    private const val KEY_FIXED = "fixed"
    private const val KEY_STOP_REPORTED = "stopReported"
  }
}
