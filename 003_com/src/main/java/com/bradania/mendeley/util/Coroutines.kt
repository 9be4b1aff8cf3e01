package com.bradania.mendeley.util

import java.util.concurrent.CancellationException

/**
 * Runs [block] and returns the outcome as a [Result], but never swallows cancellation:
 * a [CancellationException] is rethrown so structured-concurrency cancellation keeps working.
 * Every other throwable becomes [Result.failure]. Use instead of bare try/catch(Throwable).
 */
inline fun <T> catchingNonCancellation(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cause: CancellationException) {
        // The Kotlin coroutine CancellationException is this same type, so coroutine cancellation
        // is also rethrown here.
        throw cause
    } catch (cause: Throwable) {
        Result.failure(cause)
    }
