/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine, turning a response into an
 * OwnKeyClient.Reply of status, Retry-After header and body text, and a transport or body-read
 * failure into an exception. Every resume checks isActive first, so a coroutine already cancelled
 * is left alone.
 */
package com.bradania.mendeley.ai

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ReplyCallback(
  private val continuation: CancellableContinuation<OwnKeyClient.Reply>,
) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    if (continuation.isActive) continuation.resumeWithException(e)
  }

  override fun onResponse(call: Call, response: Response) {
    val reply =
      try {
        // use closes the response even when reading the body throws.
        response.use {
          OwnKeyClient.Reply(
            status = it.code,
            retryAfter = it.header("Retry-After"),
            body = it.body.string(),
          )
        }
      } catch (e: IOException) {
        // A body that fails while being read fails the call like a transport error.
        if (continuation.isActive) continuation.resumeWithException(e)
        return
      }
    if (continuation.isActive) continuation.resume(reply)
  }
}
