/*
 * Streams a readme, six JSON sections from DiagnosticBundle and up to three log files from logDir
 * into a zip beside the target, then hands the finished file to AtomicFiles.replace. Entries are
 * written one after another in a fixed order, and each is opened, filled and closed before the
 * next begins. The temporary file is deleted whether the write succeeds or throws, and any failure
 * reaches the caller as an exception.
 */
package com.bradania.desktop.diagnostics

import android.content.Context

import com.bradania.mendeley.util.AtomicFiles

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds the diagnostic bundle zip: a README, one json per section, and the
 * app's log files. Written through a temp file and moved into place, so a crash
 * never leaves a truncated bundle behind.
 */
suspend fun writeDiagnosticBundle(
    target: File,
    context: Context,
    profileId: String,
    logDir: File,
): File {
    target.absoluteFile.parentFile?.mkdirs()
    // The temp file sits in the target's own directory, so a target of out/bundle.zip gives
    // out/bundle.zip.tmp.
    val temp = File(target.absoluteFile.parentFile, target.name + ".tmp")
    try {
        // use closes the stream, which writes the zip's central directory, before the replace
        // below; moving the file any earlier would move an unreadable archive.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(temp))).use { zip ->
            zip.writeTextEntry(
                "README.txt",
                """
                Bradania diagnostic data

                Made on this PC when you chose "Send diagnostic data" in Settings > Troubleshooting.
                It goes to Bradania's server only when you press Send there; "Export as a file"
                saves it where you choose and sends nothing.

                Included: the app and system versions, the settings, which papers are on this PC
                by Mendeley id with counts of annotations and handwriting pages, sync state,
                the sizes of the caches, whether a watched folder is set and how many PDFs it
                has handled, whether a WebDAV server is set and of which kind, and the app's
                log files.

                Not included: PDFs, the text of annotations and handwriting, paper titles,
                search queries, sign-in tokens, the watched folder's location, file names,
                the WebDAV server's address, user name and password.
                """.trimIndent() + "\n",
            )
            zip.writeTextEntry(
                "device.json",
                DiagnosticBundle.device(context).toString(2),
            )
            zip.writeTextEntry(
                "preferences.json",
                DiagnosticBundle.preferences().toString(2),
            )
            zip.writeTextEntry(
                "sync-catalog.json",
                DiagnosticBundle.syncCatalog(context, profileId).toString(2),
            )
            zip.writeTextEntry(
                "papers.json",
                DiagnosticBundle.papers(context, profileId).toString(2),
            )
            zip.writeTextEntry(
                "stores.json",
                DiagnosticBundle.stores(context, profileId).toString(2),
            )
            zip.writeTextEntry(
                "watch-folder.json",
                DiagnosticBundle.watchFolder(context).toString(2),
            )

            // Missing files are skipped, so the logs folder holds between zero and three entries.
            for (name in listOf("launch.json", "bradania.log", "bradania.log.1")) {
                val source = File(logDir, name)
                if (!source.isFile) continue
                zip.putNextEntry(ZipEntry("logs/$name"))
                source.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        if (!AtomicFiles.replace(temp, target)) {
            // check(false) always throws IllegalStateException, and the finally block still runs
            // after it.
            check(false) { "could not move the bundle into place" }
        }
    } finally {
        temp.delete()
    }
    return target
}

/**
 * Text is stored as UTF-8 bytes, and putNextEntry throws ZipException if an entry name repeats.
 */
private fun ZipOutputStream.writeTextEntry(name: String, text: String) {
    putNextEntry(ZipEntry(name))
    write(text.toByteArray(Charsets.UTF_8))
    closeEntry()
}
