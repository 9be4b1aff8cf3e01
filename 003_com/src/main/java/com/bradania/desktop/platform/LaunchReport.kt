package com.bradania.desktop.platform

import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.observability.Observability
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * A small, once-per-launch record of this build and host: version, host, native-library
 * availability and which telemetry destinations are configured.
 *
 * It records no path and no credential.
 */
object LaunchReport {

    /** Writes `logs/launch.json` and returns it, or null when writing fails. */
    fun write(coreLoaded: Boolean, pdfiumLoaded: Boolean): File? = runCatching {
        // mkdirs result is ignored; if the folder is missing, writeText throws and the whole call
        // returns null.
        val logs = File(DesktopPlatform.dataDir, "logs").apply { mkdirs() }
        val report = JSONObject()
            .put("version", "2.1.2")
            .put("debug", BuildConfig.DEBUG)
            .put("installed", BuildMode.isInstalled)
            .put("os", DesktopPlatform.osFolder)
            .put("osVersion", System.getProperty("os.version"))
            .put("arch", DesktopPlatform.arch)
            .put("java", System.getProperty("java.version"))
            .put("core", coreLoaded)
            .put("pdfium", pdfiumLoaded)
            .put("telemetryConfigured", "<telemetry-app-id>".isNotBlank())
            .put("sentryConfigured", "<sentry-dsn>".isNotBlank())
            .put("sendingEnabled", Observability.isSendingEnabled)
            .put("startedAt", Instant.now().toString())
        // Indented by two spaces for readability; an existing launch.json is overwritten, keeping
        // one record per launch.
        File(logs, "launch.json").apply { writeText(report.toString(2)) }
    }.getOrNull()
}
