/*
 * Buffers the plan summary of a translation paint run. note replaces the buffered summary on each
 * call, and flush writes the latest one, prefixed by the file id, to the diagnostic log. It then
 * empties the buffer.
 */
package com.bradania.mendeley.translation

import com.bradania.mendeley.observability.DiagnosticLog

/**
 * Keeps the last plan summary of a run and writes it to the diagnostic log on
 * [flush].
 */
internal class TranslationPaintRunLog {
  /**
   * Null between runs; set by note and cleared by flush, so one summary is written at most once.
   */
  private var lastSummary: String? = null

  /**
   * Remember rather than write: [flush] records only the last summary noted.
   */
  fun note(
    plan: TranslationPageOverlayLayout.Plan,
    units: Int,
    texts: Map<String, String>,
  ) {
    // Blank translations are not counted, so a map of five texts with two blank reports three
    // blocks.
    val blocks = texts.values.count { it.isNotBlank() }
    lastSummary = plan.summary(units, blocks)
  }

  /**
   * A flush with no pending note writes nothing.
   */
  fun flush(fileId: String) {
    lastSummary?.let { DiagnosticLog.record("translation-paint", "$fileId $it") }
    // Cleared even when nothing was noted, so a second flush without a new note writes nothing.
    lastSummary = null
  }
}
