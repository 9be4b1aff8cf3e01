package com.bradania.zotero.course

import com.bradania.zotero.util.AtomicFiles
import java.io.File

/**
 * The bundled course library — a read-only view over courseware shipped in the app's assets.
 *
 * Each bundled PDF is written to disk on demand ([installPdf]). Lessons are discovered by attempting
 * to open them for each locale candidate.
 *
 * Parsed metadata and lessons are memoised in-process so repeated lookups never re-read an asset.
 */
class CourseLibrary(private val assets: CourseAssets) {

    private val lock = Any()
    private var loadedPapers: List<CoursePaper>? = null
    /**
     * Null values are cached too, so a locale with no lesson file is probed only once; key
     * presence, not a non-null value, marks a lookup as done.
     */
    private val lessons = HashMap<String, CourseLesson?>()

    /** Every paper shipped in the assets, sorted by field order; read once and then cached. */
    val papers: List<CoursePaper>
        get() = synchronized(lock) {
            // Memoised even when empty, so a build with no courseware never rescans the assets.
            loadedPapers ?: load().also { loadedPapers = it }
        }

    private fun load(): List<CoursePaper> = CourseCatalog.ids.mapNotNull { id ->
        val text = runCatching {
            assets.open(id, "meta.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull() ?: return@mapNotNull null
        val meta = CoursePaperMeta.parse(text) ?: return@mapNotNull null
        // A meta whose id differs from the folder it was read from is dropped, so lookups by id
        // always match the asset path.
        if (meta.id != id) return@mapNotNull null
        CoursePaper(meta)
    }.sortedBy { it.meta.fieldOrder }

    /** True when this build carries no courseware. */
    fun isEmpty(): Boolean = papers.isEmpty()

    /** The shipped paper with this id, or `null` if it isn't part of the library. */
    fun paper(id: String): CoursePaper? = papers.firstOrNull { it.id == id }

    /**
     * The lesson for the paper with this id in [language], if one exists.
     *
     * Tries each locale from [CourseCatalog.localeCandidates] in order and returns the first lesson found.
     */
    fun lesson(id: String, language: String): CourseLesson? =
        CourseCatalog.localeCandidates(language).firstNotNullOfOrNull { exactly -> lessonExactly(id, exactly) }

    private fun lessonExactly(id: String, exactly: String): CourseLesson? {
        val key = "$id|$exactly"
        // The check-then-return happens under the lock, but the asset read below runs outside it,
        // so two threads may both read the same lesson; the last write wins with an equal result.
        synchronized(lock) { if (key in lessons) return lessons[key] }
        return readLesson(id, exactly).also { lesson -> synchronized(lock) { lessons[key] = lesson } }
    }

    private fun readLesson(id: String, locale: String): CourseLesson? {
        // Lessons are only served for papers that are part of the library.
        if (paper(id) == null) return null
        val text = runCatching {
            assets.open(id, CourseCatalog.lessonFileName(locale))?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull() ?: return null
        val lesson = runCatching { CourseLesson.decode(text, locale) }.getOrNull() ?: return null
        // A lesson with a blank paperId is accepted for any paper; a mismatched one is discarded.
        return lesson.takeIf { it.paperId.isEmpty() || it.paperId == id }
    }

    /** The study material for the paper with this id in [language], or `null` if the build has no such paper. */
    fun materialOf(id: String, language: String): CourseMaterial? =
        paper(id)?.let { paper -> CourseMaterial(paper.meta, lesson(paper.id, language)) }

    /** Whether the bundled PDF is already on disk at [target], judged by its size. */
    fun isInstalled(paper: CoursePaper, target: File): Boolean {
        if (!target.isFile || target.length() == 0L) return false
        // When the asset size is unknown, any non-empty file counts as installed.
        return assets.size(paper.id, "paper.pdf")?.let { it == target.length() } ?: true
    }

    /**
     * Write the bundled PDF to [target] if it isn't there yet, and return it — or `null` when the
     * PDF can't be read, is empty, or can't be written. An installed file is left untouched.
     */
    fun installPdf(paper: CoursePaper, target: File): File? {
        if (isInstalled(paper, target)) return target
        val bytes = runCatching {
            assets.open(paper.id, "paper.pdf")?.use { it.readBytes() }
        }.getOrNull() ?: return null
        if (bytes.isEmpty()) return null
        target.parentFile?.mkdirs()
        // Returns null when the atomic write fails, leaving no partial file at target.
        return target.takeIf { AtomicFiles.write(it, bytes) }
    }
}
