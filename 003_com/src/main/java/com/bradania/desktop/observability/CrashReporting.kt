/*
 * Starts and stops Sentry so it follows the sharing setting: applySharing compares the wanted
 * state with isReady and calls start or stop only when they differ. start configures Sentry with
 * scrubbing hooks, then wraps Log.sink so warnings and errors become breadcrumbs. capture sends
 * exceptions only while isReady is true, and isReady is volatile so every thread sees the latest
 * value.
 */
package com.bradania.desktop.observability

import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.observability.Observability
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Opt-in crash reporting via Sentry: live only while
 * `Observability.isSharingAllowed()` is true and a DSN is set.
 *
 * `Log.sink` mirrors warning and error log lines into breadcrumbs.
 */
object CrashReporting {
    @Volatile
    private var isReady = false

    fun isReady(): Boolean = isReady

    fun applySharing() {
        // Both conditions must hold; if sharing is withdrawn later, the next call sees shouldRun
        // false while isReady is true, and stops Sentry.
        val shouldRun = Observability.isSharingAllowed() && "<SENTRY_DSN>".isNotBlank()
        if (shouldRun && !isReady) {
            start()
        } else if (!shouldRun && isReady) {
            stop()
        }
    }

    private fun start() {
        // Any exception from init or the sink setup is caught and logged only by class name.
        runCatching {
            Sentry.init { options ->
                options.setDsn("<SENTRY_DSN>")
                options.setRelease("bradania-desktop@2.1.2")
                options.setEnvironment(if (BuildConfig.DEBUG) "debug" else "production")
                options.setSendDefaultPii(false)
                options.setAttachServerName(false)
                // A sample rate of 0.0 turns performance tracing off.
                options.setTracesSampleRate(0.0)
                options.setDebug(false)
                options.setTag("os", DesktopPlatform.getOsFolder())
                // Events and breadcrumbs are dropped if scrubbing fails.
                options.setBeforeSend { event, _ ->
                    runCatching { SentryScrubber.scrub(event) }.getOrNull()
                }
                options.setBeforeBreadcrumb { breadcrumb, _ ->
                    runCatching { SentryScrubber.scrubBreadcrumb(breadcrumb) }.getOrNull()
                }
            }
            // Set before the sink is installed, so the wrapper's isReady check passes from the
            // first log line.
            isReady = true
            val previous = Log.sink
            // Calls the previous sink first so existing log handling keeps running; the breadcrumb
            // carries only the tag and level, never the message or throwable.
            Log.sink = { priority, tag, msg, tr ->
                previous?.invoke(priority, tag, msg, tr)
                // 5 = warning, 6 = error
                if (priority >= 5 && isReady) {
                    Sentry.addBreadcrumb(Breadcrumb().apply {
                        category = tag
                        // For example, priority 6 maps to ERROR and 5 to WARNING.
                        level = if (priority >= 6) SentryLevel.ERROR else SentryLevel.WARNING
                    })
                }
            }
        }.onFailure { Log.w("CrashReporting", "Sentry start failed: ${it.javaClass.simpleName}") }
    }

    private fun stop() {
        // A failing close is ignored, so isReady still ends false.
        runCatching { Sentry.close() }
        isReady = false
    }

    /**
     * Non-fatal: ship one exception with tags onto the issue feed.
     * No-op when not consented.
     */
    fun capture(error: Throwable, tags: Map<String, String> = emptyMap()) {
        if (!isReady) return
        Sentry.captureException(error) { scope ->
            for ((key, value) in tags) scope.setTag(key, value)
        }
    }
}
