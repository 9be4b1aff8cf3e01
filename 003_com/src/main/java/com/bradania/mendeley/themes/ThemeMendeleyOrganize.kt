package com.bradania.mendeley.themes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyAuthException
import com.bradania.mendeley.mendeley.MendeleyClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Applies a theme to everything it cites, in two independent ways: a tag with the theme's
 * name on every cited paper, and a top-level folder of the same name holding them.
 *
 * <p>A paper is only ever added to a folder, never moved out of one it was already in.
 */
object ThemeMendeleyOrganize {

  /** Document ids with this prefix are local and have no Mendeley document. */
  const val LOCAL_PREFIX = "local:"

  /** Document ids with this prefix belong to sample data. */
  const val SAMPLE_PREFIX = "sample-"

  /**
   * The library a cited paper lives in: your own, or a group's.
   */
  sealed class Library {
    data object Personal : Library()

    data class Group(val id: String) : Library()

    /** The group's id, or null for the personal library. */
    val groupId: String? get() = (this as? Group)?.id

    /** A string that tells one library from another. */
    val key: String
      get() =
        when (this) {
          is Personal -> "personal"
          is Group -> "group:$id"
        }

    companion object {
      /** A missing or empty group id means the personal library. */
      fun of(groupId: String?): Library = if (groupId.isNullOrEmpty()) Personal else Group(groupId)
    }
  }

  /** A cited document and the library it lives in. */
  data class Paper(
    val documentId: String,
    val library: Library,
  )

  /** What one Organize run is allowed to do. */
  data class Options(
    val tag: Boolean = false,
    val folder: Boolean = false,
  ) {

    val isEmpty: Boolean get() = !tag && !folder

    /** Kept per theme, under [KEY_PREFIX] and the theme's key. */
    fun save(
      themeKey: String,
      store: Store,
    ) {
      // An Options with both flags off saves as "", which load reads back as both off.
      val kept =
        listOfNotNull(
          "tag".takeIf { tag },
          "folder".takeIf { folder },
        )
      store.set(KEY_PREFIX + themeKey, kept.joinToString(","))
    }

    companion object {
      const val KEY_PREFIX = "themes.mendeley.organize."

      /** Reads what [save] wrote; anything not saved reads as off. */
      fun load(
        themeKey: String,
        store: Store,
      ): Options {
        // A missing key reads as "", which splits to a set holding only "", so both flags read as
        // off.
        val kept = store.get(KEY_PREFIX + themeKey).orEmpty().split(',').toSet()
        return Options(tag = "tag" in kept, folder = "folder" in kept)
      }
    }
  }

  /**
   * Remembers which folder a theme's papers were filed in, per account, library and theme.
   *
   * Stored as one JSON object under [KEY]; a record that cannot be read is treated as empty.
   */
  class FolderMemory(
    private val store: Store,
    private val accountId: String,
  ) {

    /** The folder remembered for this theme in this library, or null. */
    fun folderId(
      theme: String,
      library: Library,
    ): String? = all().optString(entry(theme, library)).ifEmpty { null }

    /** Only writes when there is something new to remember. */
    fun remember(
      folderId: String,
      theme: String,
      library: Library,
    ) {
      val memory = all()
      val key = entry(theme, library)
      // Skips the write when the stored id is already the same, so a run that reuses the folder
      // does not rewrite the whole record.
      if (memory.optString(key) == folderId) return

      memory.put(key, folderId)
      store.set(KEY, memory.toString())
    }

    /**
     * Any unparsable stored value reads as an empty object, and the next remember overwrites it.
     */
    private fun all(): JSONObject = store.get(KEY)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /**
     * Account, library key and theme name, joined with the unit separator 0x1F so the
     * parts do not run into each other.
     */
    private fun entry(
      theme: String,
      library: Library,
    ): String = listOf(accountId, library.key, name(theme)).joinToString("\u001F")

    companion object {
      const val KEY = "themes.mendeley.folders"
    }
  }

  /**
   * The distinct Mendeley papers among [sources], skipping blank, local and sample ids.
   */
  fun <S> citedPapers(
    sources: Iterable<S>,
    documentId: (S) -> String,
    groupId: (S) -> String,
  ): List<Paper> {
    val seen = HashSet<String>()
    val papers = ArrayList<Paper>()
    for (source in sources) {
      // Ids are trimmed before the prefix and duplicate checks, so " local:x" is skipped and "a"
      // and " a" count once.
      val document = documentId(source).trim()
      if (
        document.isNotEmpty() &&
        !document.startsWith(LOCAL_PREFIX) &&
        !document.startsWith(SAMPLE_PREFIX) &&
        seen.add(document)
      ) {
        papers.add(Paper(document, Library.of(groupId(source))))
      }
    }
    return papers
  }

  /** The tag and folder name for a theme. */
  fun name(forTheme: String) = forTheme.trim()

  /** Same name, any case. */
  fun sameName(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

  /**
   * The paper's tags with [adding] appended, or null when there is nothing to write: the
   * name is blank or already among the tags in any case.
   */
  fun tags(
    current: List<String>,
    adding: String,
  ): List<String>? {
    val name = adding.trim()
    // Compared trimmed and ignoring case, so adding "Art" to ["art "] writes nothing. Otherwise
    // the trimmed name goes at the end, e.g. ["x"] + " Art" gives ["x", "Art"].
    if (name.isEmpty() || current.any { sameName(it, name) }) return null

    return current + name
  }

  /** Use an existing folder, or create one. */
  sealed class FolderChoice {
    data class Use(
      val id: String,
    ) : FolderChoice()

    data object Create : FolderChoice()
  }

  /**
   * The folder to file under [named]: the remembered one if it still exists, else a
   * top-level folder with that name, else a new one. Nested folders are never used.
   */
  fun folder(
    named: String,
    remembered: String?,
    folders: List<MendeleyClient.RemoteFolder>,
  ): FolderChoice {
    // The remembered folder wins over any other folder that shares the name.
    if (remembered != null && folders.any { it.id == remembered }) return FolderChoice.Use(remembered)

    val wanted = named.trim()
    // A null or empty parent id marks a top-level folder; anything else is nested and skipped.
    val topLevel = folders.filter { it.parentId.isNullOrEmpty() }
    // An exact trimmed match is tried before the case-insensitive one, so "Art" picks "Art" over
    // an earlier "art".
    topLevel.firstOrNull { it.name.trim() == wanted }?.let { return FolderChoice.Use(it.id) }

    // Then a match in any case: "Art" should not create a second folder when "art" is
    // already here.
    topLevel.firstOrNull { sameName(it.name, wanted) }?.let { return FolderChoice.Use(it.id) }

    return FolderChoice.Create
  }

  /** Why a paper was not tagged or filed. */
  enum class Refusal {
    /** Turned away: HTTP 403. */
    FORBIDDEN,

    /** Gone: HTTP 404 or 410. */
    MISSING,

    /** Anything else, including a failed sign-in. */
    FAILED,
  }

  /** Reads a Mendeley failure to tell which refusal it was. */
  fun refusal(error: Throwable): Refusal {
    // Checked first, so a sign-in failure is FAILED even if it also carries an HTTP code.
    if (error is MendeleyAuthException) return Refusal.FAILED

    val code = (error as? MendeleyApiException)?.code
    return when (code) {
      403 -> Refusal.FORBIDDEN
      404, 410 -> Refusal.MISSING
      else -> Refusal.FAILED
    }
  }

  /** The wording of the summary lines, so it lives in one place and can be translated. */
  interface Words {
    fun tagged(
      count: Int,
      name: String,
    ): String

    fun filed(
      count: Int,
      name: String,
    ): String

    val personalLibrary: String

    fun group(name: String): String

    val untitledGroup: String

    fun refused(
      refusal: Refusal,
      place: String,
      count: Int,
    ): String

    val stopped: String
  }

  private val writes = MutableStateFlow(0)

  /** Goes up each time [noteLibraryWritten] is called. */
  val libraryWrites: StateFlow<Int> = writes.asStateFlow()

  fun noteLibraryWritten() {
    writes.update { it + 1 }
  }

  /** Calls [onWrite] for every later library write, not for the current count. */
  suspend fun followLibraryWrites(onWrite: () -> Unit) {
    // drop(1) skips the value a StateFlow replays to each new collector, so only later writes
    // trigger onWrite.
    libraryWrites.drop(1).collect { onWrite() }
  }

  /** The active account, if it has tokens. */
  fun signedInAccountId(): String? = AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null }

  /** What a run did, one line per fact. */
  fun lines(
    outcome: Outcome,
    name: String,
    groupNames: Map<String, String>,
    words: Words,
  ): List<Line> {
    val lines = ArrayList<Line>()
    // A line appears only for a side that was turned on and did something; zero counts print
    // nothing.
    if (outcome.tagging && outcome.tagged > 0) lines.add(Line(words.tagged(outcome.tagged, name), false))
    if (outcome.filing && outcome.filed > 0) lines.add(Line(words.filed(outcome.filed, name), false))

    for (count in outcome.refusalsInOrder) {
      val place =
        when (val library = count.library) {
          is Library.Personal -> words.personalLibrary
          is Library.Group -> groupNames[library.id]?.let(words::group) ?: words.untitledGroup
        }
      lines.add(Line(words.refused(count.refusal, place, count.count), true))
    }

    if (outcome.cancelled) lines.add(Line(words.stopped, true))
    return lines
  }

  /** One line of a run's summary. */
  data class Line(
    val text: String,
    val isProblem: Boolean,
  )

  /**
   * What a run did: how many papers were tagged and filed, and which were refused, by
   * library and reason.
   */
  class Outcome(
    val tagging: Boolean,
    val filing: Boolean,
  ) {
    var tagged = 0

    var filed = 0

    var cancelled = false

    private val refusedByLibrary = LinkedHashMap<Library, LinkedHashMap<Refusal, MutableList<String>>>()

    val refused: Map<Library, Map<Refusal, List<String>>> get() = refusedByLibrary

    val refusedCount: Int get() = refusedByLibrary.values.sumOf { byWhy -> byWhy.values.sumOf { it.size } }

    fun refuse(
      documentId: String,
      library: Library,
      refusal: Refusal,
    ) {
      val byWhy = refusedByLibrary.getOrPut(library) { LinkedHashMap() }
      byWhy.getOrPut(refusal) { mutableListOf() }.add(documentId)
    }

    /**
     * Refusal counts, the personal library first and then groups by key; within one
     * library in [Refusal] order.
     */
    val refusalsInOrder: List<RefusalCount>
      get() =
        refusedByLibrary.keys
          .sortedWith(compareBy<Library> { it is Library.Group }.thenBy { it.key })
          .flatMap { library ->
            Refusal.entries.mapNotNull { refusal ->
              val papers = refusedByLibrary[library]?.get(refusal)
              if (papers.isNullOrEmpty()) null else RefusalCount(library, refusal, papers.size)
            }
          }
  }

  /** How many papers one library refused for one reason. */
  data class RefusalCount(
    val library: Library,
    val refusal: Refusal,
    val count: Int,
  )

  /** A [Store] held in memory. */
  class MemoryStore : Store {
    private val map = HashMap<String, String>()

    override fun get(key: String): String? = synchronized(map) { map[key] }

    override fun set(
      key: String,
      value: String?,
    ) {
      synchronized(map) {
        if (value == null) {
          map.remove(key)
        } else {
          map[key] = value
        }
      }
    }
  }

  /** A [Client] over [MendeleyClient]. */
  class MendeleyOrganizeClient(
    private val client: MendeleyClient,
  ) : Client {

    override suspend fun documentTags(id: String): MendeleyClient.DocumentTags = client.documentTags(id)

    override suspend fun setTags(
      tags: List<String>,
      documentId: String,
    ): Unit = client.setDocumentTags(documentId, tags)

    override suspend fun folders(library: Library): List<MendeleyClient.RemoteFolder> = client.folders(library.groupId)

    override suspend fun createFolder(
      name: String,
      library: Library,
    ): MendeleyClient.RemoteFolder = client.createFolder(name, library.groupId)

    override suspend fun add(
      documentId: String,
      folderId: String,
    ): Unit = client.addDocumentToFolder(folderId, documentId)

    /**
     * A failure to list groups yields no names instead of failing the summary; cancellation still
     * propagates.
     */
    override suspend fun groupNames(): Map<String, String> =
      try {
        client.groups().associate { it.id to it.name }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        emptyMap()
      }
  }

  /**
   * Tags and files papers through a [Client], remembering folders in [memory] when given.
   */
  class Organizer(
    private val client: Client,
    private val memory: FolderMemory?,
  ) {

    /**
     * What a library gave us when asked for its folder: the folder, or why not.
     */
    private sealed class Folder {
      data class Found(
        val id: String,
      ) : Folder()

      data class Refused(
        val why: Refusal,
      ) : Folder()
    }

    /**
     * Tags and/or files each paper under [name].
     *
     * The current tags are re-read for each paper and written back whole. Each library's
     * folder is looked up once per run. [stopped] is checked before each paper and before
     * each write; [progress] gets the number of papers settled, whichever way.
     */
    suspend fun run(
      papers: List<Paper>,
      name: String,
      options: Options,
      stopped: () -> Boolean = { false },
      progress: (Int) -> Unit = {},
    ): Outcome {
      // Trims once here so the early return, the tag and the folder all use one name; a blank
      // title ends the run before any request.
      val name = ThemeMendeleyOrganize.name(name)
      val outcome = Outcome(tagging = options.tag, filing = options.folder)
      if (options.isEmpty || name.isEmpty()) return outcome

      // Each library's folder, looked up once for this run.
      val folders = HashMap<Library, Folder>()

      papers.forEachIndexed { index, cited ->
        if (stopped()) {
          outcome.cancelled = true
          return outcome
        }

        val current =
          try {
            client.documentTags(cited.documentId)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            // A failure caused by stopping is reported as a stopped run rather than counted as a
            // refusal.
            if (stopped()) {
              outcome.cancelled = true
              return outcome
            }
            // A paper we could not read is neither tagged nor filed.
            outcome.refuse(cited.documentId, cited.library, refusal(error))
            progress(index + 1)
            return@forEachIndexed
          }

        // The library comes from the tags Mendeley returned, not from the cited paper, so refusals
        // and the folder lookup follow where the document actually lives.
        val library = Library.of(current.groupId)
        // The first reason this paper was turned away, if any.
        var refused: Refusal? = null

        if (options.tag) {
          // A null from tags means nothing to write, so the paper counts as tagged without a
          // request; re-running a theme is counted, not repeated.
          tags(current.tags, name)?.let { replaced ->
            if (stopped()) {
              outcome.cancelled = true
              return outcome
            }
            try {
              client.setTags(replaced, cited.documentId)
              outcome.tagged++
            } catch (error: CancellationException) {
              throw error
            } catch (error: Exception) {
              refused = refusal(error)
            }
          } ?: outcome.tagged++
        }

        if (options.folder) {
          if (stopped()) {
            outcome.cancelled = true
            return outcome
          }
          when (
            val folder = folders.getOrPut(library) { resolveFolder(name, library) }
          ) {
            is Folder.Found -> {
              if (stopped()) {
                outcome.cancelled = true
                return outcome
              }
              // Never move anything out of a folder the paper is already in; add, not set.
              try {
                client.add(cited.documentId, folder.id)
                outcome.filed++
              } catch (error: CancellationException) {
                throw error
              } catch (error: Exception) {
                // Only the first refusal is kept per paper; if tagging already failed, a later
                // filing error does not replace it.
                refused = refused ?: refusal(error)
              }
            }
            is Folder.Refused -> refused = refused ?: folder.why
          }
        }

        // A paper is recorded at most once in the outcome, even when both tagging and filing
        // failed.
        refused?.let { why -> outcome.refuse(cited.documentId, library, why) }
        progress(index + 1)
      }

      return outcome
    }

    private suspend fun resolveFolder(
      name: String,
      library: Library,
    ): Folder =
      try {
        val listed = client.folders(library)
        val id =
          when (val choice = folder(name, memory?.folderId(name, library), listed)) {
            is FolderChoice.Use -> choice.id
            is FolderChoice.Create -> client.createFolder(name, library).id
          }
        // Remembered as soon as it exists, before anything is put in it.
        memory?.remember(id, name, library)
        Folder.Found(id)
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        Folder.Refused(refusal(error))
      }
  }

  /**
   * One Organize sitting: the options chosen, and the run's phase.
   */
  class Session(
    val title: String,
    private val themeKey: String,
    val papers: List<Paper>,
    internal val client: Client,
    private val store: Store,
    private val accountId: String?,
    internal val words: Words,
  ) {

    var phase by mutableStateOf<Phase>(Phase.Choosing)
      internal set

    private var chosen by mutableStateOf(Options.load(themeKey, store))

    /** Saved for this theme whenever it is set. */
    var options: Options
      get() = chosen
      set(value) {
        chosen = value
        value.save(themeKey, store)
      }

    /** Set by [stop]; the run checks it between steps. */
    var stopping by mutableStateOf(false)
      private set

    val name: String get() = ThemeMendeleyOrganize.name(title)

    val isRunning: Boolean get() = phase is Phase.Running

    val canStart: Boolean
      get() {
        if (phase != Phase.Choosing || options.isEmpty) return false

        return papers.isNotEmpty()
      }

    /** Starts a run in [scope], or returns null when one cannot start. */
    fun start(scope: CoroutineScope): Job? {
      if (!canStart) return null

      // Without an account the folder memory is off and the folder is found by name each run.
      val organizer = Organizer(client, accountId?.let { FolderMemory(store, it) })
      // Options and name are captured now, so changes made while the run is going do not affect
      // it.
      val options = options
      val name = name

      phase = Phase.Running(0)
      return scope.launch {
        phase =
          try {
            val outcome =
              organizer.run(
                papers = papers,
                name = name,
                options = options,
                stopped = { stopping },
                progress = { done -> phase = Phase.Running(done) },
              )
            // The group names are fetched after the run, so the run's writes never wait on them.
            Phase.Finished(ThemeMendeleyOrganize.lines(outcome, name, client.groupNames(), words))
          } finally {
            stopping = false
          }
      }
    }

    /** Asks the run to stop at its next check. */
    fun stop() {
      stopping = true
    }

    /** Where the sitting stands. */
    sealed class Phase {
      data object Choosing : Phase()

      data class Running(
        val done: Int,
      ) : Phase()

      data class Finished(
        val lines: List<Line>,
      ) : Phase()
    }
  }

  /** What an Organize run needs from Mendeley. */
  interface Client {
    suspend fun documentTags(id: String): MendeleyClient.DocumentTags

    suspend fun setTags(
      tags: List<String>,
      documentId: String,
    )

    suspend fun folders(library: Library): List<MendeleyClient.RemoteFolder>

    suspend fun createFolder(
      name: String,
      library: Library,
    ): MendeleyClient.RemoteFolder

    suspend fun add(
      documentId: String,
      folderId: String,
    )

    suspend fun groupNames(): Map<String, String>
  }

  /** Key-value storage for options and folder memory. */
  interface Store {
    fun get(key: String): String?

    fun set(
      key: String,
      value: String?,
    )
  }
}
