package com.bradania.desktop.diagnostics

import android.util.Log

import com.bradania.desktop.platform.DesktopPlatform

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Appends warnings and errors to a log file under the data directory, so a bug
 * report can include what the app actually logged.
 *
 * Size-capped: once the file passes [MAX_BYTES] it becomes `bradania.log.1` and
 * a fresh file starts.
 */
object FileLog {
    private const val MAX_BYTES = 1_000_000L
    private val format: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    val dir: File get() = File(DesktopPlatform.dataDir, "logs")
    private val file: File get() = File(dir, "bradania.log")

    fun install() {
        val chained = Log.sink
        // The previous sink still receives every message first, so installing twice would append
        // each record twice.
        Log.sink = { priority, tag, msg, tr ->
            chained?.invoke(priority, tag, msg, tr)
            // Warnings (priority 5) and above only.
            if (priority >= 5) append(priority, tag, msg, tr)
        }
    }

    /**
     * Serialises rotation and appends from concurrent threads onto the one file.
     */
    @Synchronized
    private fun append(priority: Int, tag: String, msg: String, tr: Throwable?) {
        // A logging failure is swallowed so that writing the log never throws back into the caller
        // of Log.
        runCatching {
            dir.mkdirs()
            val f = file
            // Rotation is checked before writing, so the file can grow past MAX_BYTES by one
            // record; at most one old file, bradania.log.1, is kept and replaced each time.
            if (f.length() > MAX_BYTES) {
                val old = File(dir, "bradania.log.1")
                old.delete()
                f.renameTo(old)
            }
            // Priority 6 and above is written as E, priority 5 as W.
            val level = if (priority >= 6) "E" else "W"
            f.appendText(
                buildString {
                    append(LocalDateTime.now().format(format)).append(' ')
                    append(level).append('/').append(tag).append(": ").append(msg).append('\n')
                    if (tr != null) {
                        val sw = StringWriter()
                        tr.printStackTrace(PrintWriter(sw))
                        append(sw.toString())
                    }
                },
            )
        }
    }
}
