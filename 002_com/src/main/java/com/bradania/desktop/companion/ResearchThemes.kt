/*
 * ResearchThemes tracks the Markdown theme notes in a themes folder, plus extra files picked from
 * elsewhere, and which one is current, all held in state delegated to singletonStateOf. Per-note
 * settings (send target section, Zotero records, organize choice, collections, dismissed
 * suggestions, stamp resends) live in one SharedPreferences store, keyed by a prefix followed by
 * the note's absolute path. select, create, rename and delete change files and preferences first,
 * then call refresh, which rebuilds themes and current from the disk and the stored keys. Because
 * the keys embed absolute paths, rename copies each following key to the new path and delete
 * removes them.
 */
package com.bradania.desktop.companion

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.ThemeMarginStampResend
import com.bradania.zotero.zotero.ThemeZoteroNoteRecord
import com.bradania.zotero.zotero.ThemeZoteroOrganize
import com.bradania.zotero.zotero.ThemeZoteroSend
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.time.LocalDate

object ResearchThemes {
    /**
     * Sorted by lowercase file name and deduplicated by canonical path; only code in this object
     * writes it.
     */
    var themes by singletonStateOf<List<File>>(emptyList())
        private set

    var current by singletonStateOf<File?>(null)
        private set

    /**
     * Uses a Themes subfolder of the notes folder when NotesFolder has one; otherwise
     * Documents/Bradania/Themes, where the bradania.documentsDir system property overrides the
     * home Documents directory.
     */
    fun folder(): File = NotesFolder.folder?.toFile()?.let { File(it, "Themes") }
        ?: File(documentsDir(), "Bradania/Themes")

    private fun documentsDir(): File = System.getProperty("bradania.documentsDir")?.let(::File)
        ?: File(System.getProperty("user.home"), "Documents")

    private val prefs: SharedPreferences get() =
        DesktopPlatform.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun refresh() {
        // Extras are files registered through select that were not in the list at the time.
        val extras = extraPaths().map(::File)
        // listFiles returns null for a missing folder, hence orEmpty; the isFile filter drops
        // extras deleted since, and distinctBy keeps one entry when two paths name the same file.
        themes = (folder().listFiles { it: File -> it.isFile && NoteDocument.isMarkdown(it) }?.toList().orEmpty() + extras)
            .filter(File::isFile)
            .distinctBy { it.canonicalPathOrAbsolute() }
            .sortedBy { it.name.lowercase() }
        // A stored current file is kept only while it still exists; otherwise the first theme is
        // used, or null when there are none.
        val saved = prefs.getString(KEY_CURRENT, null)?.let(::File)?.takeIf(File::isFile)
        current = saved ?: themes.firstOrNull()
    }

    fun select(file: File) {
        // Registering an outside file in the extras list lets later refresh calls keep it;
        // distinct stops repeated selects from duplicating it.
        if (!isTheme(file)) prefs.edit().putString(KEY_EXTRA, (extraPaths() + file.absolutePath).distinct().joinToString("\n")).apply()
        prefs.edit().putString(KEY_CURRENT, file.absolutePath).apply()
        refresh()
        // Set after refresh so the exact File passed in becomes current.
        current = file
    }

    fun isTheme(file: File?): Boolean = file != null &&
        themes.any { it.canonicalPathOrAbsolute() == file.canonicalPathOrAbsolute() }

    /**
     * The default body uses the localized strings for TEMPLATE_KEYS as section headings.
     */
    fun create(name: String, now: LocalDate = LocalDate.now()): File? =
        create(name, now) { title, created ->
            template(title = title, created = created, headings = TEMPLATE_KEYS.map(Strings::get))
        }

    fun create(
        name: String,
        now: LocalDate = LocalDate.now(),
        body: (title: String, created: LocalDate) -> String,
    ): File? {
        // Titles are trimmed and cut to 80 characters; a blank name creates nothing and returns
        // null.
        val title = name.trim().take(MAX_NAME)
        if (title.isEmpty()) return null
        val dir = folder().apply { mkdirs() }
        val stem = fileStem(title)
        var candidate = File(dir, "$stem.md")
        var n = 2
        // Never overwrites: if Notes.md exists it tries Notes-2.md, then Notes-3.md, and so on.
        while (candidate.exists()) candidate = File(dir, "$stem-${n++}.md")
        // A write that throws or leaves no file returns null before any preference is touched.
        val wrote = runCatching { candidate.writeText(body(title, now)); candidate.isFile }
            .getOrDefault(false)
        if (!wrote) return null
        // New themes store the inbox heading explicitly as their send target.
        setTargetSection(candidate, Strings.get(INBOX_KEY))
        select(candidate)
        return candidate
    }

    val canTrash: Boolean get() = trashSupported()

    fun delete(theme: File): Boolean {
        // Trash is tried only when supported, and counts only if the file is gone afterwards;
        // otherwise the file is deleted permanently.
        val trashed = theme.isFile && trashSupported() && moveToTrash(theme) && !theme.exists()
        val removed = trashed ||
            runCatching {
                Files.deleteIfExists(theme.toPath())
                !theme.exists()
            }.getOrDefault(false)
        // When neither removal worked, preferences stay untouched and false is returned.
        if (!removed) return false
        val key = theme.absolutePath
        val edit = prefs.edit().remove(KEY_TARGET + key)
        FOLLOWING_KEYS.forEach { edit.remove(it + key) }
        val extras = extraPaths()
        if (key in extras) edit.putString(KEY_EXTRA, (extras - key).joinToString("\n"))
        // Current is cleared only if it named this file; refresh then falls back to the first
        // remaining theme.
        if (prefs.getString(KEY_CURRENT, null) == key) edit.remove(KEY_CURRENT)
        edit.apply()
        refresh()
        return true
    }

    /**
     * Replaceable hooks around the desktop trash; resetForTests swaps both for ones returning
     * false.
     */
    internal var trashSupported: () -> Boolean = {
        runCatching {
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
        }.getOrDefault(false)
    }

    internal var moveToTrash: (File) -> Boolean = { file ->
        runCatching { Desktop.getDesktop().moveToTrash(file) }.getOrDefault(false)
    }

    fun rename(theme: File, name: String): Renamed {
        val title = name.trim().take(MAX_NAME)
        if (title.isEmpty()) return Renamed.Invalid
        val stem = fileStem(title)
        // Compares the sanitized stem, so renaming Notes.md to " Notes " gives Unchanged without
        // touching disk.
        if (stem == theme.nameWithoutExtension) return Renamed.Unchanged
        if (!theme.isFile) return Renamed.Failed
        // The target keeps the old extension, or md when there is none.
        val target = File(theme.absoluteFile.parentFile, "$stem.${theme.extension.ifEmpty { "md" }}")
        // On case-insensitive file systems a case-only rename points at the same file.
        val caseOnly = target.exists() &&
            target.name.equals(theme.name, ignoreCase = true) &&
            runCatching {
                java.nio.file.Files.isSameFile(target.toPath(), theme.toPath())
            }.getOrDefault(false)
        if (target.exists() && !caseOnly) return Renamed.Taken
        val moved = runCatching {
            // A case-only rename goes through renameTo; other moves use Files.move, which throws
            // if the target already exists, and any exception becomes Failed.
            if (caseOnly) theme.renameTo(target) else {
                Files.move(theme.toPath(), target.toPath()); true
            }
        }.getOrDefault(false)
        if (!moved) return Renamed.Failed
        val old = theme.absolutePath
        val new = target.absolutePath
        // Each per-note value is copied to the new path key and the old key removed, so settings
        // follow the file.
        prefs.edit().also {
            prefs.getString(KEY_TARGET + old, null)?.let { section -> it.putString(KEY_TARGET + new, section) }
            it.remove(KEY_TARGET + old)
            FOLLOWING_KEYS.forEach { key ->
                prefs.getString(key + old, null)?.let { value -> it.putString(key + new, value) }
                it.remove(key + old)
            }
            extraPaths().takeIf { old in it }?.let { extras ->
                it.putString(KEY_EXTRA, extras.map { p -> if (p == old) new else p }.distinct().joinToString("\n"))
            }
            // Current moves to the new path if it was this file, either in memory or as stored.
            if (current?.absoluteFile == theme.absoluteFile || prefs.getString(KEY_CURRENT, null) == old) {
                it.putString(KEY_CURRENT, new)
            }
        }.apply()
        refresh()
        return Renamed.Done(target)
    }

    /**
     * Outcomes of rename; only Done carries the file, with its new path.
     */
    sealed interface Renamed {
        data class Done(val file: File) : Renamed
        data object Unchanged : Renamed
        data object Invalid : Renamed
        data object Taken : Renamed
        data object Failed : Renamed
    }

    /**
     * For title Ideas and headings [Claim] the output is front matter with title and ISO created
     * date, a blank line, # Ideas, a blank line, then ## Claim.
     */
    fun template(title: String, created: LocalDate, headings: List<String>): String = buildString {
        appendLine("---")
        appendLine("title: ${title.replace("\n", " ")}")
        appendLine("created: $created")
        appendLine("---")
        appendLine()
        appendLine("# $title")
        headings.forEach {
            appendLine()
            appendLine("## $it")
        }
    }

    // A stored empty section means "no target"; only unset themes fall back to the inbox.
    fun targetSection(note: File): String? {
        val stored = prefs.getString(KEY_TARGET + note.absolutePath, null)
        if (stored != null) return stored.takeUnless(String::isEmpty)
        // With nothing stored, theme files fall back to the localized inbox heading and any other
        // file gets null.
        return if (isTheme(note)) Strings.get(INBOX_KEY) else null
    }

    fun setTargetSection(note: File, title: String?) {
        // Null is stored as an empty string, which targetSection reads as an explicit no target.
        prefs.edit().putString(KEY_TARGET + note.absolutePath, title.orEmpty()).apply()
    }

    fun zoteroNote(note: File, account: String): ThemeZoteroNoteRecord? =
        zoteroNotes(note)[account]

    /**
     * Records for every account are encoded together in one string per note.
     */
    fun zoteroNotes(note: File): Map<String, ThemeZoteroNoteRecord> =
        ThemeZoteroNoteRecord.decodeAll(prefs.getString(KEY_ZOTERO_NOTE + note.absolutePath, null))

    /**
     * Adapts the stored record for one note and account to the Records interface, reading and
     * writing through this object.
     */
    fun zoteroNoteRecords(note: File, account: String): ThemeZoteroSend.Records = object : ThemeZoteroSend.Records {
        override fun get(): ThemeZoteroNoteRecord? = zoteroNote(note, account)

        override fun set(record: ThemeZoteroNoteRecord?) = setZoteroNote(note, account, record)
    }

    fun setZoteroNote(note: File, account: String, record: ThemeZoteroNoteRecord?) {
        // Read-modify-write of the whole map; a null record drops the account, and the key is
        // removed when encodeAll returns null.
        val all = zoteroNotes(note).toMutableMap()
        if (record == null) all.remove(account) else all[account] = record
        val encoded = ThemeZoteroNoteRecord.encodeAll(all)
        prefs.edit().also {
            if (encoded == null) it.remove(KEY_ZOTERO_NOTE + note.absolutePath)
            else it.putString(KEY_ZOTERO_NOTE + note.absolutePath, encoded)
        }.apply()
    }

    fun marginStampResend(note: File, account: String): ThemeMarginStampResend.Mark? =
        ThemeMarginStampResend.Mark.decodeAll(
            prefs.getString(KEY_ZOTERO_STAMP_RESEND + note.absolutePath, null),
        )[account]

    fun setMarginStampResend(note: File, account: String, mark: ThemeMarginStampResend.Mark?) {
        val all = ThemeMarginStampResend.Mark.decodeAll(
            prefs.getString(KEY_ZOTERO_STAMP_RESEND + note.absolutePath, null),
        ).toMutableMap()
        if (mark == null) all.remove(account) else all[account] = mark
        val encoded = ThemeMarginStampResend.Mark.encodeAll(all)
        prefs.edit().also {
            if (encoded == null) it.remove(KEY_ZOTERO_STAMP_RESEND + note.absolutePath)
            else it.putString(KEY_ZOTERO_STAMP_RESEND + note.absolutePath, encoded)
        }.apply()
    }

    fun zoteroOrganizeChoice(note: File): ThemeZoteroOrganize.Choice =
        ThemeZoteroOrganize.Choice.decode(prefs.getString(KEY_ZOTERO_ORGANIZE + note.absolutePath, null))

    fun setZoteroOrganizeChoice(note: File, choice: ThemeZoteroOrganize.Choice) {
        prefs.edit().putString(KEY_ZOTERO_ORGANIZE + note.absolutePath, choice.encode()).apply()
    }

    fun zoteroCollections(note: File, account: String): Map<String, ThemeZoteroOrganize.Collection> =
        ThemeZoteroOrganize.Collection.decodeAll(prefs.getString(KEY_ZOTERO_COLLECTIONS + note.absolutePath, null))[account]
            .orEmpty()

    fun setZoteroCollections(note: File, account: String, collections: Map<String, ThemeZoteroOrganize.Collection>) {
        val all = ThemeZoteroOrganize.Collection.decodeAll(
            prefs.getString(KEY_ZOTERO_COLLECTIONS + note.absolutePath, null),
        ).toMutableMap()
        // An empty collection map removes the account's entry instead of storing it.
        if (collections.isEmpty()) all.remove(account) else all[account] = collections
        val encoded = ThemeZoteroOrganize.Collection.encodeAll(all)
        prefs.edit().also {
            if (encoded == null) it.remove(KEY_ZOTERO_COLLECTIONS + note.absolutePath)
            else it.putString(KEY_ZOTERO_COLLECTIONS + note.absolutePath, encoded)
        }.apply()
    }

    fun dismissedSuggestions(note: File): Set<String> =
        ThemeSuggestions.decodeDismissed(
            prefs.getString(KEY_SUGGESTIONS_DISMISSED + note.absolutePath, null),
        ).toSet()

    fun dismissSuggestion(note: File, id: String) {
        // Decodes the stored list, adds the id through ThemeSuggestions.dismissing and writes it
        // back.
        val dismissed = ThemeSuggestions.dismissing(
            ThemeSuggestions.decodeDismissed(
                prefs.getString(KEY_SUGGESTIONS_DISMISSED + note.absolutePath, null),
            ),
            id,
        )
        prefs.edit()
            .putString(KEY_SUGGESTIONS_DISMISSED + note.absolutePath, ThemeSuggestions.encodeDismissed(dismissed))
            .apply()
    }

    fun sendTarget(note: File?): String? = note?.let(::targetSection)

    /**
     * Example: "A/B: C?" becomes "A B  C " after replacement, then "A B C"; a title like "..."
     * trims to empty and becomes theme.
     */
    internal fun fileStem(title: String): String = title
        .replace(UNSAFE_IN_NAME, " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trim('.')
        .take(MAX_STEM)
        .ifEmpty { "theme" }

    /**
     * Stored as newline-separated absolute paths; empty entries are skipped.
     */
    private fun extraPaths(): List<String> =
        prefs.getString(KEY_EXTRA, null).orEmpty().split('\n').filter(String::isNotEmpty)

    /**
     * canonicalPath can throw an IOException, in which case the absolute path is compared instead.
     */
    private fun File.canonicalPathOrAbsolute(): String =
        runCatching { canonicalPath }.getOrDefault(absolutePath)

    /**
     * Clears every preference and both state values so each test starts empty.
     */
    internal fun resetForTests() {
        trashSupported = { false }
        moveToTrash = { false }
        prefs.edit().clear().apply()
        themes = emptyList()
        current = null
    }

    private const val PREFS = "desktop_themes"
    private const val KEY_CURRENT = "current"
    /**
     * Prefixes ending in a dot get a note's absolute path appended to form the key.
     */
    private const val KEY_TARGET = "target."
    private const val KEY_EXTRA = "extra"
    private const val KEY_ZOTERO_NOTE = "zoteroNote."
    private const val KEY_ZOTERO_ORGANIZE = "zoteroOrganize."
    private const val KEY_ZOTERO_COLLECTIONS = "zoteroCollections."
    private const val KEY_SUGGESTIONS_DISMISSED = "suggestionsDismissed."
    private const val KEY_ZOTERO_STAMP_RESEND = "zoteroStampResend."

    // Per-note keys that move with a theme on rename and go away on delete.
    private val FOLLOWING_KEYS = listOf(
        KEY_ZOTERO_NOTE, KEY_ZOTERO_ORGANIZE, KEY_ZOTERO_COLLECTIONS,
        KEY_SUGGESTIONS_DISMISSED, KEY_ZOTERO_STAMP_RESEND,
    )
    /**
     * MAX_NAME limits the title kept; MAX_STEM limits the file name built from it.
     */
    private const val MAX_NAME = 80
    private const val MAX_STEM = 60
    /**
     * Matches path separators, reserved punctuation and control characters, each replaced by a
     * space.
     */
    private val UNSAFE_IN_NAME = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")

    /**
     * Template headings in order; the last is the inbox, which matches the default send target of
     * new themes.
     */
    val TEMPLATE_KEYS = listOf(
        "outline.template.question",
        "outline.template.claim",
        "outline.template.evidence",
        "outline.template.objection",
        "outline.template.open",
        INBOX_KEY,
    )

    const val INBOX_KEY = "outline.template.inbox"

}
