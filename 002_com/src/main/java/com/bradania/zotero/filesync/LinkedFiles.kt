package com.bradania.zotero.filesync

import android.content.Context
import com.bradania.zotero.linked.LinkedPathResolver
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.pdf.PdfHeader
import com.bradania.zotero.sync.SyncCatalog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds linked PDFs, either under a chosen base folder or through a single linked file,
 * and copies them into the app's own storage.
 */
object LinkedFiles {

    sealed class Source {
        class UnderBase(val base: String, val path: String) : Source()
        class OneFile(val ref: String) : Source()

        /** The path relative to the base folder, or null for a file linked on its own. */
        val pathUnderBase: String? get() = (this as? UnderBase)?.path

        fun stat(access: LinkedFolderAccess): LinkedFileStat? = when (this) {
            is UnderBase -> access.stat(base, path)
            is OneFile -> access.statFile(ref)
        }

        fun open(access: LinkedFolderAccess): InputStream = when (this) {
            is UnderBase -> access.open(base, path)
            is OneFile -> access.openFile(ref)
        }
    }

    /** The platform's folder access, set from outside; null when none is available. */
    @Volatile var access: LinkedFolderAccess? = null

    /** What [copy] produced: the path under the base, the stat of the source, and the
     *  route that found it. */
    class Copied(val path: String?, val stat: LinkedFileStat?, val via: Analytics.LinkedVia) {
        /**
         * Only the route is printed, not the path or stat.
         */
        override fun toString() = "Copied(${via.wire})"
    }

    /**
     * Locates the linked file and copies it into [target], on the IO dispatcher.
     */
    suspend fun copy(
        context: Context, userId: String, fileId: String, linkedPath: String?,
        target: File,
    ): Copied = withContext(Dispatchers.IO) {
        val fileName = target.name
        // Without platform access, this fails as NO_BASE, which is also logged and counted.
        val access = access ?: fail(LinkedFileException.Kind.NO_BASE, fileName, fileId)
        val links = LinkedFilesStore(context, userId)
        val (source, via) = find(access, links, fileId, linkedPath, fileName)
        write(access, source, target, fileName, fileId)
        // The file is stat'ed again after the write, so the size and modification time recorded
        // belong to the file just copied.
        Copied(source.pathUnderBase, source.stat(access), via)
    }

    /**
     * Whether the copy of [known] should be replaced: the linked file's size and
     * modification time are compared against what was recorded last time.
     */
    fun changed(context: Context, userId: String, known: SyncCatalog.Entry?): Boolean {
        // With no recorded entry or no folder access, there is nothing to compare, so the copy is
        // kept.
        known ?: return false
        val access = access ?: return false
        val links = LinkedFilesStore(context, userId)

        val pointedAt = links.fileLink(known.fileId)
        // Without a file link, a file located by hand at another place counts as changed.
        if (pointedAt == null && handLinkedElsewhere(access, links, known)) return true

        val source = when {
            pointedAt != null -> Source.OneFile(pointedAt)
            else -> {
                // With no file link, the check needs both a recorded linked path and a base.
                // Without either, the answer is "unchanged".
                val linkedPath = known.linkedPath ?: return false
                Source.UnderBase(links.base ?: return false, linkedPath)
            }
        }
        // A stat that returns null means the file is gone, which counts as changed. A stat that
        // throws counts as unchanged, so a failed lookup does not replace a good copy.
        val now = try {
            source.stat(access) ?: return true
        } catch (e: Exception) { return false }

        // Either difference counts as changed. Because the values recorded in the catalog may be
        // null, a missing record also counts as changed.
        if (now.size != known.linkedSize || now.mtimeMs != known.linkedMtime) return true
        return false
    }

    /**
     * The modification time of [known]'s linked file as it stands now, found the way [changed]
     * finds it; null when the file can't be reached here.
     */
    fun lastMtime(context: Context, userId: String, known: SyncCatalog.Entry): Long? {
        val access = access ?: return null
        val links = LinkedFilesStore(context, userId)
        val source = links.fileLink(known.fileId)?.let { Source.OneFile(it) }
            ?: Source.UnderBase(links.base ?: return null, known.linkedPath ?: return null)
        return try {
            source.stat(access)?.mtimeMs
        } catch (e: Exception) { null }
    }

    /** Whether the reader located this file by hand at a path other than its linked one,
     *  and that path still exists under the base. */
    private fun handLinkedElsewhere(access: LinkedFolderAccess, links: LinkedFilesStore, file: SyncCatalog.Entry): Boolean {
        // A located path equal to the linked path does not count as elsewhere.
        val located = links.manual(file.fileId)?.takeIf { it != file.linkedPath } ?: return false
        val base = links.base ?: return false
        // A failed lookup counts as not found.
        return try { access.stat(base, located) != null } catch (e: Exception) { false }
    }

    /**
     * Deletes the local copy of a file and clears the linked details of its catalog row.
     */
    fun forgetCopy(context: Context, userId: String, fileId: String, copy: File) {
        copy.delete()
        val catalog = SyncCatalog(context, userId)
        catalog.entry(fileId)?.let {
            catalog.record(it.copy(linkedPath = null, linkedSize = null, linkedMtime = null))
        }
        DiagnosticLog.record("linked", "dropped the copy for the file linked now file=$fileId")
    }

    // -- Finding the file ---------------------------------------------------

    /** The chosen location, if one has been (see [chooseBase]). */
    fun base(context: Context, userId: String): String? = LinkedFilesStore(context, userId).base

    fun hasBase(context: Context, userId: String): Boolean =
        access != null && base(context, userId) != null

    /**
     * Whether there is a base folder or a link for this file to look in.
     */
    fun hasSomewhereToLook(context: Context, userId: String, fileId: String?): Boolean {
        if (access == null) return false
        val links = LinkedFilesStore(context, userId)
        return links.base != null || (fileId != null && links.fileLink(fileId) != null)
    }

    /**
     * Stores the base folder the reader chose for her linked files.
     */
    fun chooseBase(context: Context, userId: String, base: String) {
        val links = LinkedFilesStore(context, userId)
        links.base = base
        // The folder access is refreshed for the new base before anything reads from it.
        access?.refresh(base)
        Analytics.linkedFileBaseChosen(provider(base))
        // Choosing a base marks the PDF step of the checklist as done.
        FirstStepsChecklist.notePdfsDone()
    }

    fun clearBase(context: Context, userId: String) {
        LinkedFilesStore(context, userId).base = null
    }

    /**
     * The reader located the file herself. Records where it is, drops any single-file
     * link it had, and learns a rule from the linked path when one can be derived.
     */
    fun locate(
        context: Context, userId: String, fileId: String, linkedPath: String?, located: String,
    ): LinkedPathResolver.Rule? {
        val links = LinkedFilesStore(context, userId)
        // The hand-located path is recorded before the file link is dropped, so the file always
        // has some recorded route.
        links.link(fileId, located)
        // A single-file link it had is no longer used, so its grant is released.
        links.unlinkFile(fileId)?.let { access?.releaseFile(it) }
        // A rule is learnt only when the file has a linked path. Otherwise the location applies to
        // this file alone.
        val rule = linkedPath?.let { LinkedPathResolver.locate(it, located) }
        rule?.let(links::learn)
        // The base listing is refreshed so the resolver sees the located file.
        links.base?.let { access?.refresh(it) }
        Analytics.linkedFileResolved(Analytics.LinkedOutcome.OK, Analytics.LinkedVia.MANUAL)
        DiagnosticLog.record("linked", "located by hand · ${if (rule != null) "learnt a rule" else "this one only"} file=$fileId")
        return rule
    }

    /**
     * The reader linked exactly this one file. Nothing is learnt from it.
     */
    fun linkOneFile(context: Context, userId: String, fileId: String, ref: String) {
        val links = LinkedFilesStore(context, userId)
        // A different file linked before has its grant released; the same one keeps it.
        if (links.fileLink(fileId) != ref) links.unlinkFile(fileId)?.let { access?.releaseFile(it) }
        links.linkFile(fileId, ref)
        // The hand-located path under the base no longer applies.
        links.unlink(fileId)
        Analytics.linkedFileResolved(Analytics.LinkedOutcome.OK, Analytics.LinkedVia.MANUAL)
        DiagnosticLog.record("linked", "linked one file by hand file=$fileId")
    }

    /**
     * Releases the access grants behind every file link and the base folder of this
     * account. Failures are ignored.
     */
    fun releaseGrants(context: Context, userId: String) {
        val access = access ?: return
        val links = LinkedFilesStore(context, userId)
        // The base folder has no file link of its own, so it is added here.
        for (ref in links.allFileLinks() + listOfNotNull(links.base)) {
            // Each release is attempted even if an earlier one throws.
            runCatching { access.releaseFile(ref) }
        }
    }

    /**
     * How many of [paths] start with the rule's source prefix.
     */
    fun coveredBy(rule: LinkedPathResolver.Rule, paths: List<String>): Int {
        // Windows paths (UNC or drive letter) compare case-insensitively.
        val ic = rule.from.startsWith("\\\\") || WIN_DRIVE.containsMatchIn(rule.from)
        return paths.count { it.startsWith(rule.from, ic) }
    }

    /**
     * The provider behind a chosen base: read from a content URI's authority, or else
     * from the folder names in the path.
     */
    fun provider(base: String): Analytics.LinkedProvider {
        val uri = base.trim()
        if (!uri.startsWith("content://", ignoreCase = true)) {
            return byFolder(uri) ?: Analytics.LinkedProvider.LOCAL
        }
        val authority = uri.substring("content://".length).substringBefore('/').lowercase()
        // Document ids are percent-encoded; '+' is masked so URLDecoder keeps it rather
        // than turning it into a space. Undecodable input is used as it is.
        fun rawId() = runCatching {
            // The whole text after the scheme is decoded, so byFolder can split the document id on
            // its separators. For example, "primary%3ADropbox%2Fa" becomes "primary:Dropbox/a",
            // which names DROPBOX.
            URLDecoder.decode(uri.substring("content://".length).replace("+", "%2B"), "UTF-8")
        }.getOrDefault(uri.substring("content://".length))
        // Order matters. Named cloud authorities are checked first, local storage providers fall
        // back to folder names, and anything else is OTHER.
        return when {
            "dropbox" in authority -> Analytics.LinkedProvider.DROPBOX
            authority.startsWith("com.google.android.apps.docs") -> Analytics.LinkedProvider.GDRIVE
            "skydrive" in authority || "onedrive" in authority -> Analytics.LinkedProvider.ONEDRIVE
            authority.startsWith("com.box.") -> Analytics.LinkedProvider.BOX
            // Local storage: the folder names in the document id tell the provider.
            authority in LOCAL_AUTHORITIES -> byFolder(rawId()) ?: Analytics.LinkedProvider.LOCAL
            else -> Analytics.LinkedProvider.OTHER
        }
    }

    /**
     * The provider named by one of the path's folders, or null if none matches.
     */
    private fun byFolder(uri: String): Analytics.LinkedProvider? {
        // Paths are split on slashes, backslashes and colons, so Android document ids such as
        // "primary:Dropbox" and Windows paths both yield folder names. Empty segments are dropped.
        val segments = uri.split('/', '\\', ':').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // The first segment that matches decides, so an outer folder outranks an inner one.
        for (segment in segments) when {
            segment.contains("dropbox") -> return Analytics.LinkedProvider.DROPBOX
            segment in GDRIVE_FOLDERS || segment.startsWith("googledrive-") -> return Analytics.LinkedProvider.GDRIVE
            segment.startsWith("onedrive") -> return Analytics.LinkedProvider.ONEDRIVE
            segment in ICLOUD_FOLDERS -> return Analytics.LinkedProvider.ICLOUD
            segment == "box" || segment == "box sync" || segment.startsWith("box-") -> return Analytics.LinkedProvider.BOX
        }
        return null
    }

    /**
     * Where this file is read from, and how it was found.
     */
    private fun find(
        access: LinkedFolderAccess,
        links: LinkedFilesStore,
        fileId: String,
        linkedPath: String?,
        fileName: String,
    ): Pair<Source, Analytics.LinkedVia> {
        // A file linked on its own is tried first.
        val ref = links.fileLink(fileId)
        // Set only when statFile throws SecurityException, so a withdrawn grant reports
        // NO_PERMISSION rather than NOT_FOUND when there is no base to fall back on.
        var revoked = false
        if (ref != null) {
            val stat = try {
                access.statFile(ref)
            } catch (e: SecurityException) {
                revoked = true
                null
            }
            if (stat != null) return Source.OneFile(ref) to Analytics.LinkedVia.MANUAL
        }
        // With no base, the error depends on the single-file link: a revoked grant gives
        // NO_PERMISSION, a link whose file is gone gives NOT_FOUND, and no link at all gives
        // NO_BASE.
        val base = links.base ?: fail(
            when {
                revoked -> LinkedFileException.Kind.NO_PERMISSION
                ref != null -> LinkedFileException.Kind.NOT_FOUND
                else -> LinkedFileException.Kind.NO_BASE
            },
            fileName, fileId,
        )

        // A path located by hand under the base comes before the resolver.
        links.manual(fileId)?.let { located ->
            if (access.stat(base, located) != null) return@find Source.UnderBase(base, located) to Analytics.LinkedVia.MANUAL
        }
        // An absent linked path is passed as an empty string, so the resolver reports the failure
        // instead of this code branching on null.
        val resolution = LinkedPathResolver.resolve(linkedPath ?: "", access.lister(base), links.rules)
        return when (resolution) {
            is LinkedPathResolver.Resolution.Found -> {
                // A rule the resolver derived while finding the path is stored, so later files
                // with the same prefix resolve through it.
                resolution.learn?.let(links::learn)
                Source.UnderBase(base, resolution.path) to when (resolution.via) {
                    LinkedPathResolver.Via.RELATIVE -> Analytics.LinkedVia.RELATIVE
                    LinkedPathResolver.Via.LEARNED -> Analytics.LinkedVia.LEARNED
                    LinkedPathResolver.Via.SUFFIX -> Analytics.LinkedVia.SUFFIX
                }
            }
            is LinkedPathResolver.Resolution.Failed -> when (resolution.failure) {
                LinkedPathResolver.Failure.UNSAFE -> fail(LinkedFileException.Kind.UNSAFE, fileName, fileId)
                LinkedPathResolver.Failure.NO_BASE -> fail(LinkedFileException.Kind.NO_BASE, fileName, fileId)
                LinkedPathResolver.Failure.INVALID, LinkedPathResolver.Failure.NOT_FOUND -> {
                    // The base is refreshed before failing, so a file added since the last listing
                    // can be found on the next try.
                    access.refresh(base)
                    fail(LinkedFileException.Kind.NOT_FOUND, fileName, fileId)
                }
            }
        }
    }

    private fun write(access: LinkedFolderAccess, source: Source, target: File, fileName: String, fileId: String) {
        // The target's folder is created if missing.
        val parent = target.absoluteFile.parentFile!!.also(File::mkdirs)
        // The part file sits in the target's own folder, so the atomic move stays on one file
        // system. The eight random characters keep two copies of the same name from sharing a part
        // file.
        val part = File(parent, ".${target.name}.${UUID.randomUUID().toString().take(8)}.part")
        try {
            try {
                source.open(access).use { input -> part.outputStream().use { input.copyTo(it, COPY_BUFFER) } }
            } catch (e: IOException) {
                fail(LinkedFileException.Kind.UNREADABLE, fileName, fileId)
            }
            // A copy that lacks the PDF header fails as UNREADABLE, and the existing target is
            // left unchanged.
            if (!isPdf(part)) fail(LinkedFileException.Kind.UNREADABLE, fileName, fileId)
            // The bytes are written to a temporary file and moved into place at once, so
            // the target never holds a partial copy.
            Files.move(
                part.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // The part file is deleted on every path. After a successful move it no longer exists,
            // and the delete does nothing.
            part.delete()
        }
    }

    /**
     * Every failure is counted and logged before it is thrown, so callers need not report it
     * again.
     */
    private fun fail(kind: LinkedFileException.Kind, fileName: String, fileId: String): Nothing {
        val outcome = when (kind) {
            LinkedFileException.Kind.NO_BASE -> Analytics.LinkedOutcome.NO_BASE
            LinkedFileException.Kind.NOT_FOUND -> Analytics.LinkedOutcome.NOT_FOUND
            LinkedFileException.Kind.UNSAFE -> Analytics.LinkedOutcome.UNSAFE
            LinkedFileException.Kind.NO_PERMISSION -> Analytics.LinkedOutcome.NO_PERMISSION
            LinkedFileException.Kind.UNREADABLE -> Analytics.LinkedOutcome.UNREADABLE
        }
        Analytics.linkedFileResolved(outcome)
        DiagnosticLog.record("linked", "not copied · ${kind.wire} file=$fileId")
        throw LinkedFileException(kind, fileName)
    }

    /**
     * Files shorter than five bytes are rejected before the header is read.
     */
    private fun isPdf(file: File): Boolean = file.length() >= 5 &&
        file.inputStream().use(PdfHeader::isPdf)

    private val LOCAL_AUTHORITIES = setOf("com.android.externalstorage.documents", "com.android.providers.downloads.documents")

    private val GDRIVE_FOLDERS = setOf("google drive", "googledrive", "gdrive", "my drive", "マイドライブ")
    private val ICLOUD_FOLDERS = setOf("iclouddrive", "icloud drive", "com~apple~clouddocs", "mobile documents")

    // A Windows drive-letter prefix such as C:\ or C:/.
    private val WIN_DRIVE = Regex("^[A-Za-z]:[\\\\/]")

    /**
     * The buffer is 64 KiB.
     */
    private const val COPY_BUFFER = 64 * 1024
}
