package com.bradania.desktop.course

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import com.bradania.zotero.course.CourseAssets
import com.bradania.zotero.course.CourseCatalog
import com.bradania.zotero.course.CourseLibrary
import com.bradania.zotero.course.CourseMaterial
import com.bradania.zotero.course.CoursePaper
import com.bradania.zotero.course.CourseStore
import com.bradania.zotero.edition.BradaniaEdition
import java.io.File
import java.io.InputStream

/**
 * Course data for the desktop app: the [CourseLibrary] over the bundled
 * lesson files plus the [CourseStore] holding the user's course state.
 */
object DesktopCourse {
  @Volatile private var libraryCache: CourseLibrary? = null
  @Volatile private var storeCache: CourseStore? = null

  val library: CourseLibrary
    get() = libraryCache ?: synchronized(this) {
      // Built once per process.
      libraryCache ?: CourseLibrary(
        // Only an edition that offers the course reads the bundled content;
        // everywhere else the source is empty.
        if (BradaniaEdition.current.offersCourse) ClasspathAssets else CourseAssets.none,
      ).also { libraryCache = it }
    }

  /** The app's one course store, kept under the app's files directory. */
  val store: CourseStore
    get() = storeCache ?: synchronized(this) {
      // Checked again under the lock so two threads racing past the first null check still build
      // only one store.
      storeCache ?: CourseStore(
        File(DesktopPlatform.context.filesDir, "guide"),
        DesktopPlatform.context.getSharedPreferences("bradania.course", 0),
      ).also { storeCache = it }
    }

  /**
   * Test-only reset: drops the cached library and store so the next access
   * builds fresh ones.
   */
  fun resetForTests() {
    // Without synchronization, a getter running at the same time may still return the old
    // instance.
    libraryCache = null
    storeCache = null
  }

  /** The app's UI language, matched to a lesson language. */
  fun language(): String = CourseCatalog.lessonLocale(Strings.locale)

  /** The stable document id of a lesson ...shared across languages, so a
   * language switch is the same book. */
  fun documentId(id: String): String = DOCUMENT_PREFIX + id

  /** The lesson id behind [paper]'s document, or null when it is not one of ours. */
  fun courseId(paper: OpenPaper): String? = courseId(paper.documentId)

  /** The lesson id behind a [documentId], or null when it is not one of ours. */
  fun courseId(documentId: String): String? {
    // Any other prefix, including a user file's id, means not a course paper.
    if (!documentId.startsWith(DOCUMENT_PREFIX)) return null
    val id = documentId.removePrefix(DOCUMENT_PREFIX)
    // Ids no longer in the catalog give null, so a stale document such as "local:course-x" with x
    // gone is treated as a user file.
    return id.takeIf { it in CourseCatalog.ids }
  }

  /** True when [paper] is an installed course PDF rather than a user file. */
  fun isCoursePaper(paper: OpenPaper): Boolean = courseId(paper) != null

  /** The PDF file of a lesson, inside the app's [DIR] directory. */
  fun pdfFile(id: String): File = File(File(DesktopPlatform.context.filesDir, DIR), "$id.pdf")

  /**
   * The [CoursePaper] behind a `local-course-<id>` file id, or null when the
   * id is anything else.
   */
  fun courseOfFileId(fileId: String): CoursePaper? {
    // Only ids built by openPaper, as "local-course-" plus a lesson id, are resolved here.
    if (!fileId.startsWith(FILE_ID_PREFIX)) return null
    return library.paper(fileId.removePrefix(FILE_ID_PREFIX))
  }

  /** The lesson material whose PDF is open in [paper], in the UI language. */
  fun material(paper: OpenPaper): CourseMaterial? =
    courseId(paper)?.let { library.materialOf(it, language()) }

  /**
   * Install [paper]'s PDF and return it as an [OpenPaper] carrying our
   * document id, file id and metadata, or null when the install fails.
   */
  fun openPaper(paper: CoursePaper): OpenPaper? {
    // Returns null when installing the PDF fails, so no OpenPaper points at a missing file.
    val file = library.installPdf(paper, pdfFile(paper.id)) ?: return null
    return OpenPaper(
      documentId = documentId(paper.id),
      title = paper.meta.title,
      file = file,
      fileId = FILE_ID_PREFIX + paper.id,
      null,
      null,
      metadata = PaperMetadata(
        authors = paper.meta.authors,
        year = paper.meta.year,
        source = paper.meta.venue.ifEmpty { null },
        doi = paper.meta.doi.ifEmpty { null },
        null,
      ),
    )
  }

  /**
   * The paper to open for the week: the store's pick when it is still among
   * the offered papers, the first paper otherwise, and null when nothing is
   * offered.
   */
  fun weekPaper(): CoursePaper? {
    // Read once so the emptiness check and first() see the same list.
    val papers = library.papers
    if (papers.isEmpty()) return null
    // A stored pick that no longer resolves to a paper falls back to the first paper.
    return store.weekPaperId(papers.map { it.meta })
      ?.let(library::paper)
      ?: papers.first()
  }

  /**
   * The two prefixes differ ("local-course-" vs "local:course-"), so a file id never parses as a
   * document id or the reverse.
   */
  private const val DIR = "course"
  private const val FILE_ID_PREFIX = "local-course-"
  private const val DOCUMENT_PREFIX = "local:course-"

  /** Streams the bundled lesson files from the classpath under `/course/<id>/`. */
  private object ClasspathAssets : CourseAssets {
    /**
     * Returns null when the resource is absent; the leading slash makes the path absolute, not
     * relative to this package.
     */
    override fun open(id: String, name: String): InputStream? =
      DesktopCourse::class.java.getResourceAsStream("/course/$id/$name")
  }
}
