package com.bradania.mendeley.ai

import okhttp3.Call

/** Cancels the in-flight HTTP call when the waiting coroutine is cancelled. */
internal class CancelCall(private val call: Call) : (Throwable?) -> Unit {
  /**
   * Cancels on every completion, including normal; cancelling a finished call does nothing
   * harmful.
   */
  override fun invoke(cause: Throwable?) {
    call.cancel()
  }
}
