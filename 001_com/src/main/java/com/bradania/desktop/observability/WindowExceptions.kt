/*
 * Wraps each window's Compose exception handler so the disposed-owner failure goes to a callback
 * instead of the usual handler. exceptionHandler fetches the fallback factory's handler for that
 * window and wraps it through handler. The default callback logs every occurrence but reports only
 * the first one per process, using a flag held in the companion.
 */
package com.bradania.desktop.observability

import android.util.Log
import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import io.sentry.SentryLevel
import java.awt.Window
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [WindowExceptionHandlerFactory] that passes exceptions matching
 * [PlatformFaults.isDisposedRootNodeOwner] to [skipped] and hands anything else to the handler of
 * [fallback] untouched.
 */
class WindowExceptions(
    private val fallback: WindowExceptionHandlerFactory = DefaultWindowExceptionHandlerFactory,
    private val skipped: (Throwable) -> Unit = ::noteSkipped,
) : WindowExceptionHandlerFactory {

    override fun exceptionHandler(window: Window): WindowExceptionHandler =
        handler(fallback.exceptionHandler(window))

    internal fun handler(otherwise: WindowExceptionHandler): WindowExceptionHandler =
        WindowExceptionHandler { error ->
            if (PlatformFaults.isDisposedRootNodeOwner(error)) skipped(error)
            else otherwise.onException(error)
        }

    private companion object {
        // Only the first skipped fault is reported; later ones are just logged.
        private val reported = AtomicBoolean()

        fun noteSkipped(error: Throwable) {
            Log.w(
                "WindowExceptions",
                "a closed popup's layer laid out after its disposal: frame skipped (CMP-10884)",
            )
            // The flag flips even when CrashReporting isn't ready. In that case capture drops the
            // error, and no later occurrence is reported.
            if (reported.compareAndSet(false, true)) {
                CrashReporting.capture(error, mapOf("compose" to "disposed_owner"), SentryLevel.WARNING)
            }
        }
    }
}
