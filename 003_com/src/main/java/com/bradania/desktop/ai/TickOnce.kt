package com.bradania.desktop.ai

import com.bradania.mendeley.observability.DiagnosticLog

import java.util.concurrent.CancellationException

// Makes the next pending card, then ticks again if one was made.
private suspend fun tickOnce() {
  val did =
      try {
        DesktopPaperCardAuto.makeNext()
      } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of being logged as a failure.
        throw e
      } catch (e: Exception) {
        DiagnosticLog.record("ai-cards-auto", "failed: ${e::class.simpleName}")
        false
      } finally {
        // Cleared on every outcome, including cancellation and errors.
        DesktopPaperCardAuto.working.set(false)
      }
  if (did) DesktopPaperCardAuto.tick()
}
