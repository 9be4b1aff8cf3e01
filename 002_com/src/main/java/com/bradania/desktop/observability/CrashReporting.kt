package com.bradania.desktop.observability

import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.BuildConfig
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Observability
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Desktop crash reporting through Sentry, running only while sharing is allowed.
 *
 * - `sendDefaultPii = false`, server name not attached.
 * - Events and breadcrumbs pass through [SentryScrubber]; one that fails to scrub is dropped.
 * - `os` and `edition` are set as tags.
 */
object CrashReporting {

    private const val DSN =
        "https://SENTRY_PUBLIC_KEY@SENTRY_ORG_ID.ingest.us.sentry.io/SENTRY_PROJECT_ID"

    @Volatile
    var isReady = false
        private set

    /**
     * (Re)applies the current sharing policy: opted in and a DSN is baked in → ensure Sentry is
     * up; anything else → ensure it's down. Idempotent in both the init and shutdown direction.
     */
    fun applySharing() {
        // A blank DSN keeps reporting off even when sharing is allowed.
        val allowed = Observability.isSharingAllowed && DSN.isNotBlank()
        when {
            allowed && !isReady -> start()
            !allowed && isReady -> stop()
        }
    }

    private fun start() {
        try {
            Sentry.init { options ->
                options.dsn = DSN
                // Yields "<edition release name>@2.5.9", so reports group by edition and version.
                options.release = BradaniaEdition.current.sentryReleaseName("desktop") + "@2.5.9"
                // Debug builds report under their own environment.
                options.environment = if (BuildConfig.DEBUG) "debug" else "production"
                options.isSendDefaultPii = false
                options.isAttachServerName = false
                // No performance traces — error reports only.
                options.tracesSampleRate = 0.0
                // Sentry's own debug logging stays off.
                options.isDebug = false
                options.setTag("os", DesktopPlatform.osFolder)
                options.setTag("edition", BradaniaEdition.current.serverName)
                // A scrub that throws yields null, which drops the event rather than sending it
                // unscrubbed.
                options.setBeforeSend { event, _ -> runCatching { SentryScrubber.scrub(event) }.getOrNull() }
                options.setBeforeBreadcrumb { breadcrumb, _ ->
                    runCatching { SentryScrubber.scrubBreadcrumb(breadcrumb) }.getOrNull()
                }
            }
            // Set only after init returns; if init throws, isReady stays false and the next
            // applySharing tries again.
            isReady = true
            // Hook logs into breadcrumbs AFTER Sentry is ready: every Log.w/e from here
            // becomes a breadcrumb that arrives with the crash report, so the reporter sees what
            // the app was doing — not just which line threw. Chains the previous sink so console
            // output keeps working.
            val previousSink = Log.sink
            // The new sink wraps whatever sink was installed before it, so earlier output still
            // runs first.
            Log.sink = { priority, tag, msg, tr ->
                previousSink?.invoke(priority, tag, msg, tr)
                if (priority >= 5 && isReady) { // WARN + ERROR only
                    // Only the tag and level are recorded; the message text and throwable are
                    // never put on the breadcrumb.
                    val b = Breadcrumb()
                    b.setCategory(tag)
                    b.setLevel(if (priority >= 6) SentryLevel.ERROR else SentryLevel.WARNING)
                    Sentry.addBreadcrumb(b)
                }
            }
        } catch (t: Throwable) {
            // Never let a Sentry startup failure block the app.
            Log.w("CrashReporting", "Sentry start failed: ${t.javaClass.simpleName}")
        }
    }

    private fun stop() {
        try {
            Sentry.close()
        } catch (_: Throwable) {
            // close() is best-effort; nothing else to do on revocation.
        }
        // Cleared even when close throws, so applySharing can start Sentry again later.
        isReady = false
    }

    /**
     * Captures [error] with [tags] added as searchable context; a no-op while Sentry isn't
     * running.
     */
    fun capture(error: Throwable, tags: Map<String, String> = emptyMap()) {
        // Guarding here keeps captures from reaching Sentry while it is closed or was never
        // started.
        if (!isReady) return
        Sentry.captureException(error) { scope ->
            for ((k, v) in tags) scope.setTag(k, v)
        }
    }
}
