/*
 * Turns a parsed note outline into typed Zotero note parts and wires up the pieces that hash,
 * render, merge and send a theme note for one account. `parts` walks the exported sections and
 * yields headings, fences, own text and sourced passages in document order. The Maker reuses
 * `parts` for content hashing and moves its heavier steps onto background dispatchers. `sync`
 * assembles the sender from the model, the stored records, a writer and a Maker. `organize` files
 * cited papers into collections and remembers new ones, `history` snapshots text into a hidden
 * folder beside the theme, and `catalogRows` gathers catalog rows across saved scopes.
 */
package com.bradania.desktop.companion

import android.content.Context

import com.bradania.desktop.cite.CitationStylePreference
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.desktop.companion.NoteOutline
import com.bradania.desktop.companion.ThemeExport
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ThemeHistory
import com.bradania.zotero.zotero.ThemeZoteroLibrary
import com.bradania.zotero.zotero.ThemeZoteroNote
import com.bradania.zotero.zotero.ThemeZoteroNoteWriter
import com.bradania.zotero.zotero.ThemeZoteroOrganize
import com.bradania.zotero.zotero.ThemeZoteroSend
import com.bradania.zotero.zotero.ThemeZoteroSync
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroThemeNoteWriter

import java.io.File

// The Maker's own merge shadows the piece of the same name; the alias reaches the piece.
import com.bradania.desktop.companion.merge as mergeWithNote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ThemeZoteroNotes {
  /**
   * The default `remoteKey` only reads the stored `mann` value, so an empty stored string is
   * passed through as is rather than replaced by a derived key.
   */
  fun parts(
    outline: NoteOutline,
    remoteKey: (NoteSource) -> String? = { it.extra[MANN] },
  ): List<ThemeZoteroNote.Part> =
    buildList {
      for (section in ThemeExport.exportedSections(outline)) {
        // A heading part is emitted only when the section has a heading line, and it always comes
        // before that section's blocks.
        section.headingLine?.let { add(ThemeZoteroNote.Part.Heading(section.level, section.title, it)) }
        for (block in section.blocks) {
          val source = block.source
          add(
            when {
              // The fence check runs before the source check, so a fenced block that has a source
              // still becomes a Fence and its source is dropped.
              block.kind == NoteOutline.Kind.FENCE ->
                ThemeZoteroNote.Part.Fence(block.body, block.lines)
              source == null ->
                ThemeZoteroNote.Part.Own(
                  block.body, block.quote, block.citation, block.comment, block.lines, block.markerLine
                )
              else ->
                ThemeZoteroNote.Part.Passage(
                  source =
                    ThemeZoteroNote.Source(
                      documentId = source.documentId,
                      page = source.page,
                      fileId = source.fileId,
                      groupId = source.groupId,
                      remoteAnnotationId = remoteKey(source),
                      // Documents that only exist locally can be referenced by page alone.
                      isLocal = source.documentId.startsWith("local:"),
                    ),
                  quote = block.quote,
                  citation = block.citation,
                  comment = block.comment,
                  lines = block.lines,
                  markerLine = block.markerLine,
                )
            },
          )
        }
      }
    }

  /**
   * Key in `NoteSource.extra` under which a stored remote annotation id is kept.
   */
  private const val MANN = "mann"

  /**
   * The default Maker takes its title from the model's file name without extension, so `notes.md`
   * yields the title `notes`.
   */
  fun sync(
    model: NoteDocument,
    referencesHeading: String,
    account: String,
    writer: ThemeZoteroNoteWriter = ZoteroThemeNoteWriter(ZoteroClient(DesktopPlatform.context, account)),
    maker: ThemeZoteroSend.Maker = Maker(account, model.file.nameWithoutExtension, referencesHeading),
  ): ThemeZoteroSend =
    ThemeZoteroSend(
      // The theme is read from the model each time it is asked for, not captured once.
      theme = NoteSyncTheme(model),
      records = ResearchThemes.zoteroNoteRecords(model.file, account),
      writer = writer,
      maker = maker,
    )

  class Maker(
    internal val account: String,
    internal val title: String,
    internal val referencesHeading: String,
    internal val context: Context = DesktopPlatform.context,
  ) : ThemeZoteroSend.Maker {
    // Lazy, so the account's files directory is only resolved when a key actually has to be
    // derived; an empty stored value falls through to that derived key.
    private val keys by lazy { ThemeZoteroNote.AnnotationKeys(AccountStore.filesDir(context, account)) }
    // A stored remote key wins; otherwise one is derived from the file and annotation ids.
    internal val remoteKey: (NoteSource) -> String? = { source ->
      source.extra[MANN]?.takeIf { it.isNotEmpty() } ?: keys.of(source.fileId, source.annotationId)
    }

    override fun style(): CitationStyle = CitationStylePreference.current

    // The hash covers the text, its parts and the style id, so switching citation style changes
    // the hash even when the text is unchanged. It builds parts with the default `remoteKey`, not
    // this Maker's.
    override suspend fun contentHash(text: String, style: CitationStyle): String =
      withContext(Dispatchers.Default) {
        ThemeZoteroSync.contentHash(
          text,
          parts(NoteOutline.parse(text)),
          style.zoteroStyleId,
        )
      }

    // Parsing and citation lookup run on the caller's dispatcher; only the final render step moves
    // to IO.
    override suspend fun render(text: String, style: CitationStyle): String {
      val outline = NoteOutline.parse(text)
      val citations = ThemeReferences.citations(outline, style = style)
      return withContext(Dispatchers.IO) {
        render(outline, citations)
      }
    }

    // Calls through the alias so the top-level merge runs instead of this method calling itself.
    override suspend fun merge(text: String, noteHtml: String): ThemeZoteroSync.Merged =
      withContext(Dispatchers.IO) {
        mergeWithNote(text, noteHtml)
      }
  }

  internal fun history(theme: File, text: String, nowMillis: Long): String? {
    // `absoluteFile` gives a relative theme path a non-null parent, so `.history` sits beside the
    // theme file.
    val folder = File(theme.absoluteFile.parentFile, ".history")
    // Returns null without saving when the folder is missing and cannot be created.
    if (!folder.isDirectory && !folder.mkdirs()) return null
    return ThemeHistory.save(
      text,
      theme.nameWithoutExtension,
      HistoryFolder(folder),
      nowMillis,
    )
  }

  suspend fun organize(
    theme: File,
    text: String,
    account: String,
    choice: ThemeZoteroOrganize.Choice,
    library: ThemeZoteroLibrary,
  ): ThemeZoteroOrganize.Report? {
    // Returns null before any parsing when the choice selects nothing.
    if (!choice.any) return null
    val papers = ThemeZoteroOrganize.papers(parts(NoteOutline.parse(text)))
    val remembered = ResearchThemes.zoteroCollections(theme, account)
    val report =
      ThemeZoteroOrganize.run(
        papers = papers,
        name = theme.nameWithoutExtension,
        choice = choice,
        remembered = remembered,
        library = library,
      )
    // Only newly reported collections are appended to the remembered list, e.g. remembered [A]
    // plus report [B] stores [A, B]; an empty report leaves the stored list untouched.
    if (report.collections.isNotEmpty())
      ResearchThemes.setZoteroCollections(theme, account, remembered + report.collections)
    return report
  }

  // Collects catalog rows for the given documents from all saved scopes; scopes that fail to load are skipped.
  internal suspend fun catalogRows(
    context: Context,
    account: String,
    documentIds: Set<String>,
  ): Map<String, ZoteroClient.RemoteDocument> {
    // An empty id set returns before the catalog store is opened.
    if (documentIds.isEmpty()) return emptyMap()
    val store = LibraryCatalogStore(context, account)
    val found = HashMap<String, ZoteroClient.RemoteDocument>()
    for (scope in store.savedScopes()) {
      // A scope whose load throws or yields null is skipped rather than aborting the search.
      val rows = runCatching { store.load(scope) }.getOrNull() ?: continue
      for (row in rows.documents)
        // When an id appears in several scopes, the first scope's row is kept.
        if (row.id in documentIds && row.id !in found) found[row.id] = row
      // Stops early once every id is found, e.g. three ids found in the second of five scopes
      // leaves the last three unloaded.
      if (found.size == documentIds.size) break
    }
    return found
  }
}
