package com.bradania.desktop.companion

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.mendeley.themes.ThemeMendeleyOrganize
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.time.LocalDate

/**
 * Desktop registry of research-question theme notes. A theme's identity is its FILE, not its
 * first heading.
 *
 * Themes are plain `.md` notes in the Markdown folder, under `Themes/`, reached through
 * `NoteDocument` like every desktop note. Any existing note can be adopted as a theme by path;
 * the adopted list is remembered so it stays reachable on the next refresh. The active theme
 * persists in SharedPreferences.
 *
 * Moving a theme to the OS trash uses `java.awt.Desktop.moveToTrash()` behind
 * `isSupported(MOVE_TO_TRASH)`; without a trash the file is deleted.
 *
 * Rename / delete keep the per-theme records (selection, target section, organize state,
 * suggestion dismissals), all keyed by absolute path, consistent with the file.
 */
object ResearchThemes {

    private const val PREFS = "desktop_themes"
    private const val KEY_CURRENT = "current"
    private const val KEY_EXTRA = "extra"
    private const val KEY_TARGET = "target."
    private const val KEY_SUGGESTIONS_DISMISSED = "suggestionsDismissed."

    /** Longest theme title kept from the user's input. */
    private const val MAX_NAME = 80

    /** Longest file-name stem derived from a title. */
    private const val MAX_STEM = 60

    /** Characters that are not allowed in a file name on common filesystems. */
    private val UNSAFE_IN_NAME = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")

    /** The headings a new theme starts with (title + these = a working theme-outline). */
    val TEMPLATE_KEYS = listOf(
        "outline.template.question",
        "outline.template.claim",
        "outline.template.evidence",
        "outline.template.objection",
        "outline.template.open",
        "outline.template.inbox",
    )

    /** The section papers file into by default. Also the section a theme falls back to when
     * it has no stored target. */
    const val INBOX_KEY = "outline.template.inbox"

    /** The discovered research-question themes. */
    var themes: List<File> by mutableStateOf(emptyList())
        private set

    /** The selected theme; null before the first theme exists. */
    var current: File? by mutableStateOf(null)
        private set

    private val prefs: SharedPreferences get() = DesktopPlatform.context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Per-theme Mendeley organize state, kept in the theme preferences. */
    val organizeStore = object : ThemeMendeleyOrganize.Store {
        override fun get(key: String): String? = prefs.getString(key, null)
        override fun set(key: String, value: String?) {
            // A null value removes the key rather than storing an empty string.
            prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
    }

    /** The key a theme's organize state is stored under. */
    fun organizeKey(theme: File): String = theme.absolutePath

    fun refresh() {
        val extras = extraPaths().map(::File)
        val found = folder().listFiles { f -> f.isFile && NoteDocument.isMarkdown(f) }
            .orEmpty().toList()

        // Folder themes and adopted files, deduplicated by their canonical path.
        val unique = (found + extras)
            .filter { it.isFile }
            .distinctBy { it.canonicalPathOrAbsolute() }
            .sortedBy { it.name.lowercase() }
        themes = unique

        // A stored selection whose file has vanished is ignored, and the first theme by name takes
        // its place.
        val stored = prefs.getString(KEY_CURRENT, null)
            ?.let(::File)?.takeIf { it.isFile }
        current = stored ?: themes.firstOrNull()
    }

    /** Make [file] the theme; adopt it if it is not already one. */
    fun select(file: File) {
        if (!isTheme(file)) {
            // Adopted paths are newline-joined and de-duplicated, so selecting the same outside
            // note twice stores it once.
            prefs.edit().putString(KEY_EXTRA, (extraPaths() + file.absolutePath).distinct()
                .joinToString("\n")).apply()
        }
        prefs.edit().putString(KEY_CURRENT, file.absolutePath).apply()
        refresh()
        // The file is assigned after refresh, so it stays current even when refresh could not list
        // it, for example when the file is not yet readable.
        current = file
    }

    fun isTheme(file: File?): Boolean =
        file != null && themes.any { it.canonicalPathOrAbsolute() == file.canonicalPathOrAbsolute() }

    /** Creates a fresh theme note from the default [template] and selects it. */
    fun create(name: String, now: LocalDate = LocalDate.now()): File? =
        create(name, now) { title, created ->
            template(title, created, TEMPLATE_KEYS.map { Strings.get(it) })
        }

    /**
     * Creates a fresh theme note and selects it. The name is TRIMMED and CAPPED at [MAX_NAME];
     * a taken file name gets a `-2`, `-3`, ... suffix. Returns null when nothing usable is left
     * of the name or the note could not be written.
     */
    fun create(name: String, now: LocalDate = LocalDate.now(), body: (String, LocalDate) -> String): File? {
        val title = name.trim().take(MAX_NAME)
        if (title.isEmpty()) return null

        val dir = folder()
        dir.mkdirs()
        val base = fileStem(title)
        var target = File(dir, "$base.md")
        var n = 2
        // Suffixes start at 2, so "Theme" becomes "Theme.md", then "Theme-2.md", "Theme-3.md".
        while (target.exists()) {
            target = File(dir, "$base-${n++}.md")
        }
        // A throwing write, or one that leaves no regular file, yields null before any preference
        // is touched.
        val written = runCatching {
            target.writeText(body(title, now))
            target.isFile
        }.getOrDefault(false)
        if (!written) return null
        // The Inbox default is only stored once the body was written.
        setTargetSection(target, Strings.get(INBOX_KEY))
        select(target)
        return target
    }

    /** What [rename] did, so the screen can say the right thing. */
    sealed interface Renamed {
        /** Renamed on disk, and every per-theme record followed the file. */
        data class Done(val file: File) : Renamed
        /** The theme already has exactly this name. */
        data object Unchanged : Renamed
        /** Nothing usable is left of the name. */
        data object Invalid : Renamed
        /** Another file has the name — refused rather than silently replacing it. */
        data object Taken : Renamed
        /** The file is missing or could not be moved. */
        data object Failed : Renamed
    }

    /**
     * Renames [theme]'s FILE and re-points the per-theme records keyed by its path.
     */
    fun rename(theme: File, name: String): Renamed {
        val title = name.trim().take(MAX_NAME)
        if (title.isEmpty()) return Renamed.Invalid
        val stem = fileStem(title)
        // The comparison uses the sanitised stem, so a title that differs only in unsafe
        // characters counts as unchanged.
        if (stem == theme.nameWithoutExtension) return Renamed.Unchanged

        val source = theme
        if (!source.isFile) return Renamed.Failed

        val parent = source.absoluteFile.parentFile
        // A file without an extension is renamed to a ".md" file.
        val target = File(parent, stem + "." + source.extension.ifEmpty { "md" })

        // On a case-insensitive filesystem a case-only rename ("temp" -> "Temp") sees an
        // existing target that may be this same file; that must not count as a collision.
        val sameFile = target.exists() && target.name.equals(source.name, ignoreCase = true) &&
            runCatching { Files.isSameFile(target.toPath(), source.toPath()) }.getOrDefault(false)
        // Any existing file other than this same file is refused, so a rename never overwrites
        // another note.
        if (target.exists() && !sameFile) return Renamed.Taken

        val moved = runCatching {
            // A case-only rename goes through File.renameTo, because Files.move would treat the
            // existing target as a collision; a false result falls through to Failed.
            if (sameFile) source.renameTo(target) else Files.move(source.toPath(), target.toPath()).let { true }
        }.getOrDefault(false)
        if (!moved) return Renamed.Failed

        // The records follow the file, or they are orphaned under the old path.
        prefs.edit().apply {
            for (key in PER_THEME) {
                // Each record is copied to the new path before the old key is removed; a theme
                // without that record gets nothing written.
                prefs.getString(key + source.absolutePath, null)?.let { putString(key + target.absolutePath, it) }
                remove(key + source.absolutePath)
            }
            val extras = extraPaths()
            if (source.absolutePath in extras) {
                putString(KEY_EXTRA, extras.map { if (it == source.absolutePath) target.absolutePath else it }
                    .distinct().joinToString("\n"))
            }
            // Both the live selection and the stored key are checked, so the selection follows the
            // file even when one of them differs from the other.
            if (current?.absoluteFile == source.absoluteFile || prefs.getString(KEY_CURRENT, null) == source.absolutePath) {
                putString(KEY_CURRENT, target.absolutePath)
            }
        }.apply()
        refresh()
        return Renamed.Done(target)
    }

    /** Whether "move to trash" is reachable on this machine. */
    val canTrash: Boolean
        get() = trashSupported()

    /**
     * Moves [theme]'s FILE to the OS trash and forgets it everywhere. When the trash is not
     * available or does not take the file, the file is deleted instead.
     *
     * Returns whether the file is actually GONE; on `false` nothing is forgotten.
     */
    fun delete(theme: File): Boolean {
        val source = theme
        // Trashing only counts when the file is really gone afterwards; otherwise the code falls
        // back to a plain delete.
        val trashed = source.isFile && trashSupported()
            && moveToTrash(source) && !source.exists()
        val gone = trashed || runCatching {
            Files.deleteIfExists(source.toPath())
            !source.exists()
        }.getOrDefault(false)
        // On false no record is removed, so a file that is still on disk keeps its target,
        // organize state and dismissals.
        if (!gone) return false
        prefs.edit().apply {
            PER_THEME.forEach { remove(it + source.absolutePath) }
            val extras = extraPaths()
            if (source.absolutePath in extras) {
                putString(KEY_EXTRA, (extras - source.absolutePath).joinToString("\n"))
            }
            // Only the stored selection is cleared; refresh then picks the first remaining theme,
            // or null when none is left.
            if (prefs.getString(KEY_CURRENT, null) == source.absolutePath) remove(KEY_CURRENT)
        }.apply()
        refresh()
        return true
    }

    /** The note body a new theme starts with — pure, so the shape is testable without a clock. */
    fun template(title: String, created: LocalDate, headings: List<String>): String = buildString {
        append("---\n")
        // Newlines are flattened in the front-matter title so it stays on one YAML line; the
        // heading keeps the title as given.
        append("title: ").append(title.replace("\n", " ")).append('\n')
        append("created: ").append(created).append('\n')
        append("---\n\n")
        append("# ").append(title).append('\n')
        // Each heading is preceded by a blank line, so the body reads "# Title", then "##
        // Question", and so on.
        headings.forEach { append("\n## ").append(it).append('\n') }
    }

    /**
     * The section papers file into for [note]. A stored empty value means no target; with
     * nothing stored a theme falls back to the Inbox section.
     */
    fun targetSection(note: File): String? {
        // An empty stored value is an explicit "no target" and does not fall back to Inbox; only a
        // missing key does.
        prefs.getString(KEY_TARGET + note.absolutePath, null)?.let { return it.ifEmpty { null } }
        // Notes that are not themes have no default target.
        return if (isTheme(note)) Strings.get(INBOX_KEY) else null
    }

    /** Stores [title] as the target section; null stores an empty value, read back as no target. */
    fun setTargetSection(note: File, title: String?) {
        prefs.edit().putString(KEY_TARGET + note.absolutePath, title ?: "").apply()
    }

    /** Suggestions the user explicitly passed over, per note, by path. */
    fun dismissedSuggestions(note: File): Set<String> =
        ThemeSuggestions.decodeDismissed(
            prefs.getString(KEY_SUGGESTIONS_DISMISSED + note.absolutePath, null),
        ).toSet()

    /** Passes over one suggestion. */
    fun dismissSuggestion(note: File, id: String) {
        prefs.edit().putString(
            KEY_SUGGESTIONS_DISMISSED + note.absolutePath,
            ThemeSuggestions.encodeDismissed(
                ThemeSuggestions.dismissing(
                    ThemeSuggestions.decodeDismissed(
                        prefs.getString(KEY_SUGGESTIONS_DISMISSED + note.absolutePath, null),
                    ),
                    id,
                ),
            ),
        ).apply()
    }

    /** The section a send into [note] goes to, or null without a note. */
    fun sendTarget(note: File?): String? = note?.let(::targetSection)

    /**
     * Sanitises the TITLE into a safe file-name stem, capped at [MAX_STEM]. Internal, so the
     * sanitiser is directly testable.
     */
    internal fun fileStem(title: String): String {
        // Unsafe characters turn into spaces, runs of whitespace collapse, and leading and
        // trailing dots go, so " a/b. " becomes "a b".
        val cleaned = title
            .replace(UNSAFE_IN_NAME, " ")
            .replace(Regex("\\s+"), " ")
            .trim().trim('.')
        // An input made only of unsafe characters falls back to the stem "theme".
        return cleaned.take(MAX_STEM).ifEmpty { "theme" }
    }

    /** What travels with a theme when it is renamed, and is dropped when it is deleted —
     * every record keyed by [File.getAbsolutePath]. */
    private val PER_THEME = listOf(KEY_TARGET, "themes.mendeley.organize.", KEY_SUGGESTIONS_DISMISSED)

    /** The folder themes live in: `Themes` inside the Markdown folder, or under Documents
     * when no Markdown folder is set. */
    fun folder(): File =
        NotesFolder.folder?.toFile()?.let { File(it, "Themes") }
            ?: File(documentsDir(), "Bradania/Themes")

    private fun documentsDir(): File =
        System.getProperty("bradania.documentsDir")?.let(::File)
            ?: File(System.getProperty("user.home"), "Documents")

    /**
     * Empty segments are dropped, so an unset or empty value yields an empty list.
     */
    private fun extraPaths(): List<String> =
        prefs.getString(KEY_EXTRA, null).orEmpty().split("\n").filter { it.isNotEmpty() }

    /**
     * canonicalPath can throw an IOException; in that case the absolute path is used for
     * comparison.
     */
    private fun File.canonicalPathOrAbsolute(): String =
        runCatching { canonicalPath }.getOrDefault(absolutePath)

    // The trash effect is injected, defaulting to Desktop.moveToTrash, so tests can replace it.
    internal var moveToTrash: (File) -> Boolean = { file ->
        runCatching { Desktop.getDesktop().moveToTrash(file) }.getOrDefault(false)
    }

    internal var trashSupported: () -> Boolean = {
        runCatching {
            Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
        }.getOrDefault(false)
    }

    internal fun resetForTests() {
        // Tests start with no trash and no stored preferences, so delete takes the plain delete
        // path.
        trashSupported = { false }
        moveToTrash = { _ -> false }
        prefs.edit().clear().apply()
        themes = emptyList()
        current = null
    }
}
