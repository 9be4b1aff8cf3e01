/*
 * Builds a diagnostics zip on the IO dispatcher, adding each report and log through two helpers
 * that open, fill and close one entry at a time. The zip goes to a temporary file, and only a
 * finished, closed zip is committed to the target path. If anything fails while the zip is being
 * built, the temporary file is deleted and the error is rethrown.
 */
package com.bradania.desktop.diagnostics

import android.content.Context
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.filesync.FileSyncDiagnostics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.util.AtomicFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes the diagnostics bundle as a zip to [target]: a readme, the device,
 * purchase, preference, sync, paper, store and watch-folder reports, and the
 * log files. The zip is written to a temporary file first and then moved into place.
 *
 * Throws on a write failure.
 */
internal suspend fun DiagnosticBundle.write(target: File, context: Context, profileId: String, logDir: File): File =
    withContext(Dispatchers.IO) {
        // The result of mkdirs is ignored; if the folder is still missing, opening the stream
        // below throws inside the try block, so the temporary file is cleaned up.
        target.absoluteFile.parentFile?.mkdirs()
        val temp = AtomicFiles.tempFor(target)
        try {
            // Closing the zip in use writes its central directory, so the commit must stay outside
            // this block or it would move an unreadable zip.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(temp))).use { zip ->
                zip.writeTextEntry(
                    "README.txt",
                    """
                    Inkleaf diagnostic data

                    Made on this PC when you chose "Send diagnostic data" in Settings > Troubleshooting.
                    It goes to Inkleaf's server only when you press Send there; "Export as a file"
                    saves it where you choose and sends nothing.

                    Included: the app and system versions, the settings, whether Pro or the trial is
                    held and where it comes from, which papers are on this PC
                    by Zotero id with counts of annotations and handwriting pages, sync state,
                    how files sync (Zotero storage or WebDAV, and the kind of WebDAV server),
                    the sizes of the caches, and the app's log files.

                    Not included: PDFs, the text of annotations and handwriting, paper titles,
                    search queries, sign-in tokens, the watched folder's location, file names,
                    the WebDAV server's address, user name and password, the linked files' folder.
                    """.trimIndent() + "\n",
                )
                zip.writeTextEntry("device.json", DiagnosticBundle.device(context).toString(2))
                zip.writeTextEntry("purchase.txt", BillingStore.reportLines().joinToString("\n") + "\n")
                zip.writeTextEntry("preferences.json", DiagnosticBundle.preferences().toString(2))
                zip.writeTextEntry("sync-catalog.json", DiagnosticBundle.syncCatalog(context, profileId).toString(2))
                zip.writeTextEntry("file-sync.json", FileSyncDiagnostics.json(context, profileId).toString(2))
                zip.writeTextEntry("papers.json", DiagnosticBundle.papers(context, profileId).toString(2))
                val stores = DiagnosticBundle.stores(context, profileId)
                zip.writeTextEntry("stores.json", stores.toString(2))
                zip.writeTextEntry("watch-folder.json", DiagnosticBundle.watchFolder(context).toString(2))

                // The launch record and both log files, where present.
                listOf("launch.json", "bradania.log", "bradania.log.1").forEach { name ->
                    val file = File(logDir, name)
                    // The isFile check skips missing files and directories, so a log that was
                    // never written does not fail the bundle.
                    if (file.isFile) zip.writeFileEntry("logs/$name", file)
                }
                // And the diagnostic log's current and previous files, flushed first.
                DiagnosticLog.flush()
                // When the diagnostic log has no directory, the bundle simply has no entries from
                // it.
                DiagnosticLog.dir?.let { sinkDir ->
                    listOf(DiagnosticLog.currentFile(sinkDir), DiagnosticLog.previousFile(sinkDir)).forEach { file ->
                        if (file.isFile) zip.writeFileEntry("logs/${file.name}", file)
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Catching Throwable also covers coroutine cancellation, so a cancelled export leaves
            // no partial temporary file.
            temp.delete()
            throw throwable
        }
        // check throws IllegalStateException with this message when commit returns false.
        check(AtomicFiles.commit(temp, target, false)) { "could not move the bundle into place" }
        target
    }

/**
 * Entry names must be unique within the zip, and a repeated name makes putNextEntry throw
 * ZipException. Text is stored as UTF-8.
 */
private fun ZipOutputStream.writeTextEntry(name: String, text: String) {
    putNextEntry(ZipEntry(name))
    write(text.toByteArray(Charsets.UTF_8))
    closeEntry()
}

private fun ZipOutputStream.writeFileEntry(name: String, file: File) {
    putNextEntry(ZipEntry(name))
    // use closes only the input file, and copyTo leaves the zip stream open for the next entry.
    FileInputStream(file).use { it.copyTo(this) }
    closeEntry()
}
