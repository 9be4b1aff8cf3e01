/*
 * Builds a JSON snapshot of build flags, OS, CPU architecture, Java version, native-library load
 * results and observability settings, then writes it as launch.json in a logs folder under
 * DesktopPlatform.dataDir.
 */
package com.bradania.desktop.platform

import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.observability.Observability
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * Writes a launch diagnostic to `logs/launch.json` in the data directory.
 *
 * It must never throw, so the whole thing is wrapped; any failure returns null.
 */
object LaunchReport {

    /**
     * Catching Throwable turns errors from directory creation, JSON building or writing into a
     * null result.
     */
    fun write(coreLoaded: Boolean, pdfiumLoaded: Boolean): File? = try {
        // The mkdirs result is ignored: if the folder is missing, writeText fails and the catch
        // returns null.
        val logs = File(DesktopPlatform.dataDir, "logs").apply { mkdirs() }
        val file = File(logs, "launch.json")
        // writeText replaces any earlier report, so only the latest launch is kept.
        file.writeText(
            JSONObject()
                .put("version", "3.6.0")
                .put("debug", BuildConfig.DEBUG)
                .put("installed", BuildMode.isInstalled)
                .put("os", DesktopPlatform.osFolder)
                .put("osVersion", System.getProperty("os.version"))
                .put("arch", DesktopPlatform.arch)
                .put("java", System.getProperty("java.version"))
                .put("core", coreLoaded)
                .put("pdfium", pdfiumLoaded)
                .put("telemetryConfigured", "YOUR_TELEMETRY_APP_ID".isNotBlank())
                .put("sentryConfigured", "YOUR_SENTRY_DSN".isNotBlank())
                .put("sendingEnabled", Observability.isSendingEnabled)
                .put("startedAt", Instant.now().toString())
                .toString(2),
        )
        file
    } catch (_: Throwable) {
        null
    }
}
