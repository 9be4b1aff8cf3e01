package com.bradania.desktop.platform

import com.bradania.mendeley.BuildConfig
import com.bradania.zotero.observability.Observability
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * Writes one small file describing what this launch knew about itself.
 */
object LaunchReport {

    /**
     * Record this launch in `logs/launch.json` under the data directory. Best effort: a report
     * that cannot be written returns null instead of failing startup.
     *
     * Returns the written file, or null on failure.
     */
    fun write(coreLoaded: Boolean, pdfiumLoaded: Boolean): File? = runCatching {
        // The result of mkdirs is ignored; if the folder is missing, writeText throws and the
        // report comes back null.
        val dir = File(DesktopPlatform.dataDir, "logs").also { it.mkdirs() }
        // Any exception here, including one from the first touch of dataDir, is caught by
        // runCatching and turns into null, so startup continues.
        JSONObject()
            .put("version", "2.5.9")
            .put("debug", BuildConfig.DEBUG)
            .put("installed", BuildMode.isInstalled)
            .put("os", DesktopPlatform.osFolder)
            .put("osVersion", System.getProperty("os.version"))
            .put("arch", DesktopPlatform.arch)
            .put("java", System.getProperty("java.version"))
            .put("core", coreLoaded)
            .put("pdfium", pdfiumLoaded)
            // These are baked build facts, never live values.
            .put("telemetryConfigured", "YOUR_TELEMETRY_APP_ID".isNotBlank())
            .put("sentryConfigured", "YOUR_SENTRY_DSN".isNotBlank())
            .put("sendingEnabled", Observability.isSendingEnabled)
            // Calendar time of this launch.
            .put("startedAt", Instant.now().toString())
            .toString(2)
            .let { File(dir, "launch.json").also { f -> f.writeText(it) } }
    }.getOrNull()
}
