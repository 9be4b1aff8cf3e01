package com.bradania.desktop.observability

import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.observability.Observability
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel

/**
 * Crash and error reporting for the desktop app. Nothing is sent unless sharing is allowed, and
 * every event and breadcrumb is passed through [SentryScrubber] before it leaves.
 *
 * Once started, a [Log.sink] is installed so that warnings and errors logged through `Log` become
 * Sentry breadcrumbs. [applySharing] starts or stops the client to match the current consent.
 */
object CrashReporting {

    /** Whether the Sentry client is currently started (sharing on + DSN present). */
    @Volatile
    var isReady: Boolean = false
        private set

    /**
     * Starts or stops reporting to match the current consent + DSN configuration. Cheap and
     * idempotent - safe to call repeatedly.
     */
    fun applySharing() {
        // A blank DSN keeps reporting off even when sharing is allowed.
        val want = Observability.isSharingAllowed && "YOUR_SENTRY_DSN".isNotBlank()
        if (want && !isReady) start()
        else if (!want && isReady) stop()
    }

    private fun start() {
        runCatching {
            Sentry.init { options ->
                options.dsn = "YOUR_SENTRY_DSN"
                options.release = "bradania-desktop@3.6.0"
                options.environment = if (BuildConfig.DEBUG) "debug" else "production"
                options.isSendDefaultPii = false      // never auto-collect IP/user/cookies
                options.isAttachServerName = false    // no machine hostname attached to events
                options.tracesSampleRate = 0.0         // error-only: no performance tracing
                options.setDebug(false)
                options.setTag("os", DesktopPlatform.osFolder)

                // Filter and scrub every outgoing event.
                options.setBeforeSend { event, _ -> beforeSend(event) }
                // ...and every breadcrumb; one that fails to scrub is dropped.
                options.setBeforeBreadcrumb { crumb, _ -> runCatching { SentryScrubber.scrubBreadcrumb(crumb) }.getOrNull() }
            }
            // Set only after init returns, so a failed init leaves reporting off and a later
            // applySharing retries.
            isReady = true
            // Route Log warnings and errors (priority 5 and up) to breadcrumbs, keeping any previous sink.
            val previous = Log.sink
            // Each start wraps the current sink, so a stop followed by a start nests one more
            // layer; the isReady check keeps inner layers from adding breadcrumbs while stopped.
            Log.sink = { priority, tag, msg, tr ->
                previous?.invoke(priority, tag, msg, tr)
                if (priority >= 5 && isReady) {
                    // Only the tag and level are sent; the log text never reaches a breadcrumb.
                    Sentry.addBreadcrumb(Breadcrumb().apply {
                        category = tag
                        // Priority 5 maps to warning and 6 and up to error, following the
                        // android.util.Log levels.
                        level = if (priority >= 6) SentryLevel.ERROR else SentryLevel.WARNING
                        // message omitted: the category and level locate the call site.
                    })
                }
            }
        }.onFailure {
            // Observability must never break the app; only the exception type is logged.
            Log.w("CrashReporting", "Sentry start failed: ${it.javaClass.simpleName}")
        }
    }

    private fun stop() {
        runCatching { Sentry.close() }
        // Cleared even when close throws, so the sink and capture stop sending right away.
        isReady = false
    }

    /** Drops the X11 tray fault and scrubs everything else; an event that fails to scrub is dropped. */
    internal fun beforeSend(event: SentryEvent): SentryEvent? {
        // The tray fault only means the desktop has no tray, so it is never reported.
        if (event.throwable?.let(PlatformFaults::isX11TrayGone) == true) return null
        return runCatching { SentryScrubber.scrub(event) }.getOrNull()
    }

    /** Capture an error explicitly with optional tags/level - the deliberate-report entry point. */
    fun capture(error: Throwable, tags: Map<String, String> = emptyMap(),
                level: SentryLevel? = null) {
        // Nothing is sent before start succeeds or after stop.
        if (!isReady) return
        Sentry.captureException(error) { scope ->
            level?.let { scope.level = it }
            tags.forEach { (k, v) -> scope.setTag(k, v) }
        }
    }
}
