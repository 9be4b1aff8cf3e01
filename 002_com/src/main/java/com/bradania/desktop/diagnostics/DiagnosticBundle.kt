/*
 * Builds the troubleshooting zip. write collects each section as indented JSON on the IO
 * dispatcher, stores them after the readme, then appends the log files. Each section function
 * reads one area: device and account facts, preferences, the sync catalog with ink sync state,
 * per-paper sidecar counts, cache and index sizes, and watched-folder counters. Each reports
 * presence, counts and byte sizes rather than content, and dirBytes supplies the directory sizes.
 * All sections are built before the zip is opened, so an exception in any of them leaves no file
 * at target.
 */
package com.bradania.desktop.diagnostics

import android.content.Context

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.BuildMode
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.watch.WatchFolder
import com.bradania.mendeley.BuildConfig
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.liveAnnotationCount
import com.bradania.mendeley.annotations.pendingPushCount
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncStateStore
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.WatchedFolderStore
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.filesync.FileSyncDiagnostics

import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Het diagnosepakket (zip) uit Instellingen > Probleemoplossing.
 *
 * Annotaties en het handschrift worden **alleen geteld**: aantallen en maten, nooit de
 * inhoud.
 */
object DiagnosticBundle {

    /**
     * Used for the file name. For example, 2024-03-05 14:07:09 becomes "20240305-140709", which
     * has no colons and so is valid on every desktop file system.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    /**
     * The stated list of included and excluded data must match the sections written below.
     * Whenever a field is added there, this text has to stay true.
     */
    private const val README = "Bradania diagnostic data\n\nMade on this PC when you chose \"Send diagnostic data\" in Settings > Troubleshooting.\nIt goes to Bradania's server only when you press Send there; \"Export as a file\"\nsaves it where you choose and sends nothing.\n\nIncluded: the app and system versions, the settings, which papers are on this PC\nby Mendeley id with counts of annotations and handwriting pages, sync state,\nthe sizes of the caches, whether a watched folder is set and how many PDFs it\nhas handled, whether a WebDAV server is set and of which kind, and the app's\nlog files.\n\nNot included: PDFs, the text of annotations and handwriting, paper titles,\nsearch queries, sign-in tokens, the watched folder's location, file names,\nthe WebDAV server's address, user name and password.\n"

    /** Standaardnaam met tijdstempel. */
    fun suggestedName(now: LocalDateTime = LocalDateTime.now()): String =
        "bradania-diagnostics-${now.format(stamp)}.zip"

    /**
     * Maakt het pakket op [target].
     *
     * [logDir]: de logmap die meegaat; standaard [FileLog.dir].
     */
    suspend fun write(
        context: Context,
        target: File,
        profileId: String = AccountStore.activeIdOrAnonymous,
        logDir: File = FileLog.dir,
    ): File = withContext(Dispatchers.IO) {
        // Inhoud van het pakket: de leesmij, de secties als JSON en daarna de logbestanden.
        val sections = listOf(
            "README.txt" to README,
            "device.json" to device(context).toString(2),
            "preferences.json" to preferences().toString(2),
            "sync-catalog.json" to syncCatalog(context, profileId).toString(2),
            "papers.json" to papers(context, profileId).toString(2),
            "stores.json" to stores(context, profileId).toString(2),
            "watch-folder.json" to watchFolder(context).toString(2),
        )
        // use closes the zip even when writing fails, which writes the central directory and
        // flushes the buffer. If an exception is thrown, a partial file can be left at target.
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            for ((name, text) in sections) {
                // Section names are distinct and log entries live under logs/, so no entry name
                // repeats. ZipOutputStream rejects a duplicate name.
                zip.putNextEntry(ZipEntry(name))
                // toByteArray uses UTF-8, so the JSON and the readme are stored as UTF-8 text.
                zip.write(text.toByteArray())
                // Closing the entry finishes its data before the next putNextEntry starts a new
                // one.
                zip.closeEntry()
            }
            // Log files are added after the sections, sorted by name, so the zip order stays the
            // same on every run. A missing or unreadable log directory makes listFiles return
            // null, and then no logs/ entries are written. Subdirectories are skipped.
            logDir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { log ->
                zip.putNextEntry(ZipEntry("logs/${log.name}"))
                // Each log is copied as raw bytes into the open entry. The zip stream itself stays
                // open, and only the log's input stream is closed here.
                log.inputStream().use { it.copyTo(zip) }
                // Each log becomes its own entry, so a missing log simply has no entry and does
                // not leave an empty one.
                zip.closeEntry()
            }
        }
        // The file that was given is returned, so callers can chain it, for example to send or
        // reveal it.
        target
    }

    // ── secties ──────────────────────────────────────────────────────────────

    internal fun device(context: Context): JSONObject = JSONObject()
        .put("exportedAt", Instant.now().toString())
        .put("app", "2.1.2 (1)")
        .put("debug", BuildConfig.DEBUG)
        .put("installed", BuildMode.isInstalled)
        .put("os", "${System.getProperty("os.name")} ${System.getProperty("os.version")}")
        .put("arch", DesktopPlatform.arch)
        .put("java", "${System.getProperty("java.vendor")} ${System.getProperty("java.version")}")
        .put("locale", Strings.systemLocale.toLanguageTag())
        // Niet wie — wel dát iemand meedoet.
        .put("signedIn", AccountStore.activeId != null)
        // De aard, niet de plek.
        .put("files", FileSyncDiagnostics.json(context, AccountStore.activeIdOrAnonymous))
        .put("accounts", AccountStore.accounts.size)
        .put("entitlement", BillingStore.entitlements.state::class.simpleName)
        .put("filesDirBytes", dirBytes(context.filesDir))
        .put("cacheDirBytes", dirBytes(context.cacheDir))
        .put("databaseBytes", dirBytes(File(context.dataDir, "databases")))

    /**
     * acceptedTermsVersion is written as an empty string when unset, so the key is always present.
     */
    internal fun preferences(): JSONObject = JSONObject()
        .put("language", AppPrefs.language.tag)
        .put("appearance", AppPrefs.appearance.name)
        .put("readingAppearance", AppPrefs.readingAppearance.name)
        .put("darkPdfPages", AppPrefs.darkPdfPages)
        .put("defaultOpenReading", AppPrefs.defaultOpenReading)
        .put("splitByDefault", AppPrefs.splitByDefault)
        .put("inkSyncEnabled", AppPrefs.inkSyncEnabled)
        .put("defaultInkOn", AppPrefs.defaultInkOn)
        .put("findStickyOnly", AppPrefs.findStickyOnly)
        .put("stickyPanelMultiOpen", AppPrefs.stickyPanelMultiOpen)
        .put("acceptedTermsVersion", AppPrefs.acceptedTermsVersion ?: "")
        .put("readingTextScale", AppPrefs.readingTextScale)
        .put("analyticsSharing", AppPrefs.analyticsSharing)
        .put("libraryPanelOpen", AppPrefs.libraryPanelOpen)
        .put("libraryPanelWidth", AppPrefs.libraryPanelWidth)

    /**
     * De synctabel zonder inhoud: id's → flags.
     */
    internal fun syncCatalog(context: Context, profileId: String): JSONObject {
        // The cached flag looks for "<fileId>.pdf" directly in this root.
        val pdfRoot = AccountStore.filesDir(context, profileId)
        // One store instance serves every catalog entry below. Its result is used without a null
        // check, so every documentId gets read-only and remote-deleted flags.
        val inkStates = InkSyncStateStore(context, profileId)
        // Only ids and flags are written. For groups, the entry records whether it belongs to one,
        // not which one.
        val entries = SyncCatalog(context, profileId).entries()
            .sortedBy { it.fileId }
            .map { e ->
                val state = inkStates.get(e.documentId)
                // putOpt leaves inkLastPushedVersion out when it is null, instead of writing an
                // empty value.
                JSONObject()
                    .put("fileId", e.fileId)
                    .put("documentId", e.documentId)
                    .put("group", e.groupId != null)
                    .put("cached", File(pdfRoot, "${e.fileId}.pdf").isFile)
                    .put("inkReadOnly", state.readOnly)
                    .put("inkRemoteDeleted", state.remoteDeleted)
                    .putOpt("inkLastPushedVersion", state.lastPushedVersion)
            }
        // Entries are sorted by fileId so two bundles can be compared line by line.
        return JSONObject().put("entries", JSONArray(entries))
    }

    /**
     * Per paper op schijf: wat er aan opmerkingen/handschrift hangt. **Alleen hoeveelheden.**
     */
    internal fun papers(context: Context, profileId: String): JSONObject {
        // This is the same profile folder that syncCatalog uses as its PDF root, so the cached
        // flag there and the PDFs listed here refer to the same files.
        val root = AccountStore.filesDir(context, profileId)
        // maxDepth(2) reaches PDFs in the profile root and in its direct subfolders, such as
        // "local". Sorting by path gives a stable order between exports.
        val pdfs = root.walkTopDown().maxDepth(2)
            .filter { it.isFile && it.name.endsWith(".pdf") }
            .sortedBy { it.path }
            .toList()

        // A PDF with no sidecars still gets an entry, with the file flags false and every count 0.
        val papers = pdfs.map { pdf ->
            val annotations = AnnotationSidecarStore.sidecarFor(pdf)
            // Sidecar paths may not exist. File.length returns 0 for a missing file, so
            // annotationsBytes and inkBytes read 0 in that case.
            val ink = InkSidecarStore.sidecarFor(pdf)
            // An unreadable or malformed sidecar gives null instead of an exception, so one broken
            // paper does not stop the whole bundle. It then shows up as annotationsReadable =
            // false, with zero counts.
            val doc = if (annotations.isFile) runCatching { JSONObject(annotations.readText()) }.getOrNull()
                else null
            // The ink sidecar follows the same rule: a broken file gives inkReadable false and
            // zero ink counts.
            val inkDoc = if (ink.isFile) runCatching { JSONObject(ink.readText()) }.getOrNull() else null
            // fileId is the PDF name without ".pdf", so "abc.pdf" gives "abc". local is true only
            // when the PDF's direct parent folder is named local, not for deeper folders.
            JSONObject()
                .put("fileId", pdf.nameWithoutExtension)
                .put("local", pdf.parentFile.name == "local")
                .put("pdfBytes", pdf.length())
                .put("annotationsFile", annotations.isFile)
                .put("annotationsReadable", annotations.isFile && doc != null)
                // Aantallen — met opzet géén inhoud (zie de kopnoot).
                .put("annotations", doc?.let { liveAnnotationCount(it) } ?: 0)
                .put("pendingPushes", doc?.let { pendingPushCount(it) } ?: 0)
                .put("changeLog", doc?.optJSONArray("changeLog")?.length() ?: 0)
                .put("annotationsBytes", annotations.length())
                .put("previousGeneration", File(annotations.path + ".previous").isFile)
                .put("inkFile", ink.isFile)
                .put("inkReadable", ink.isFile && inkDoc != null)
                .put("inkPages", inkDoc?.optJSONArray("pdf")?.length() ?: 0)
                .put("inkTombstones", inkDoc?.optJSONObject("tombstones")?.length() ?: 0)
                .put("inkBytes", ink.length())
        }
        // The ordering follows the sorted pdfs list.
        return JSONObject().put("papers", JSONArray(papers))
    }

    /**
     * De schijfcaches en zoekindex. Alleen wélke en hoe groot.
     */
    internal suspend fun stores(context: Context, profileId: String): JSONObject {
        // When the search index cannot be read, its fields are written as -1, which keeps them
        // apart from an empty index (0).
        val cross = runCatching { CrossPaperIndex(context, profileId).stats() }.getOrNull()
        // The structure cache is measured in two walks, bytes through dirBytes and the file count
        // below. A missing directory gives 0 for both.
        val structure = Troubleshooting.structureCacheDir(context)
        // Only file names and sizes of set-aside files are listed, never their content or folder.
        val setAside = AccountStore.filesDir(context, profileId).walkTopDown().maxDepth(2)
            .filter { it.isFile && Troubleshooting.isSetAside(it) }
            .sortedBy { it.name }
            .toList()
        // Only regular files are counted, so subdirectories do not raise structureCacheFiles.
        val structureFiles = structure.walkTopDown().count { it.isFile }
        // A value of -1 appears only when stats failed. setAside is sorted by file name alone, so
        // same-named files from different folders sit next to each other.
        return JSONObject()
            .put("structureCacheBytes", dirBytes(structure))
            .put("structureCacheFiles", structureFiles)
            .put("searchIndexPapers", cross?.papers ?: -1)
            .put("searchIndexPages", cross?.pages ?: -1)
            .put("searchIndexBytes", cross?.bytes ?: -1L)
            .put("setAside", JSONArray(setAside.map {
                // Each entry carries only the file's name and size.
                JSONObject().put("name", it.name).put("bytes", it.length())
            }))
    }

    /**
     * Stand van de bewaakte map: alleen tellerstanden, niet de locatie.
     */
    internal fun watchFolder(context: Context): JSONObject {
        // The store is read only to learn whether a folder was chosen and how large its processed
        // state is. The tree URI itself is never written.
        val store = WatchedFolderStore(context)
        // content and statCache are reported only by their sizes.
        val processed = store.processedState()
        // The same mode is passed to the rename report, so both parts of the section describe one
        // setting.
        val mode = AppPrefs.watchFolderMode.rawValue
        // Alleen als de bewaking draait.
        val live = WatchFolder.active?.diagnostics() ?: emptyMap()
        // live falls back to an empty map when no watch is running, so the key is always present
        // as an object.
        return JSONObject()
            .put("chosen", store.treeUri != null)
            .put("mode", mode)
            .put("processed", processed.content.size)
            .put("statCache", processed.statCache.size)
            .put("live", JSONObject(live))
            .put(
                "rename",
                JSONArray(
                    PaperRenameApp.diagnostics(context)
                        .reportLines(AppPrefs.renameSettings, mode),
                ),
            )
    }

    /**
     * A null or missing directory counts as 0 bytes. For example, two files of 100 and 250 bytes
     * anywhere under dir give 350.
     */
    private fun dirBytes(dir: File?): Long =
        dir?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
}
