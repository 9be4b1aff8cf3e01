/*
 * Opens a per-profile SQLite database over JDBC and prepares it before handing it back: it sets a
 * busy timeout, switches the journal to WAL (retrying while the file is busy), sets synchronous to
 * NORMAL and then runs the caller's schema callback on the same statement. The WAL, synchronous
 * and schema steps run under one process-wide lock, so concurrent opens in this process set up one
 * at a time. On any setup failure the connection is closed and the error rethrown; on success the
 * caller owns the open connection.
 */
package com.bradania.desktop.crosspaper

import android.content.Context
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Statement

private val crossPaperDatabaseSetup = Any()
/**
 * With 20 attempts and no sleep before the first, enabling WAL waits at most 19 × 50 ms = 950 ms
 * plus query time.
 */
private const val WAL_ATTEMPTS = 20
private const val WAL_RETRY_MILLIS = 50L

fun crossPaperDatabase(context: Context, profileId: String): File =
    context.getDatabasePath("desktop-text-index.$profileId.db")

fun openCrossPaperDatabase(dbFile: File, schema: (Statement) -> Unit): Connection {
    dbFile.parentFile?.mkdirs()
    val c = DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}")
    try {
        c.createStatement().use { st ->
            st.execute("PRAGMA busy_timeout = 10000")
            synchronized(crossPaperDatabaseSetup) {
                enableWal(st)
                st.execute("PRAGMA synchronous = NORMAL")
                schema(st)
            }
        }
    } catch (e: Throwable) {
        // Close the connection if setup fails so the handle does not leak.
        runCatching { c.close() }
        throw e
    }
    return c
}

// Switching to WAL can fail while the database is busy, so busy errors are retried.
private fun enableWal(st: Statement) {
    var busy: SQLException? = null
    repeat(WAL_ATTEMPTS) { attempt ->
        if (attempt > 0) Thread.sleep(WAL_RETRY_MILLIS)
        try {
            val mode = st.executeQuery("PRAGMA journal_mode = WAL").use { rs ->
                if (rs.next()) rs.getString(1) else ""
            }
            if (mode.equals("wal", ignoreCase = true)) return
            // A non-busy answer other than WAL clears an earlier busy error, so the final throw
            // reports that the mode never changed.
            busy = null
        } catch (e: SQLException) {
            if (!e.isBusy()) throw e
            busy = e
        }
    }
    throw busy ?: SQLException("journal_mode did not become WAL")
}

private fun SQLException.isBusy(): Boolean =
    (errorCode and 0xFF) == 5 || message?.contains("SQLITE_BUSY") == true
