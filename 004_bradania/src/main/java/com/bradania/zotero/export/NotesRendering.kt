package com.bradania.zotero.export

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How labels look in the exported markdown.
 */
internal object NotesRendering {
    /**
     * A short citation such as `Family et al. (2024)`. `null` when there is neither an author
     * nor a year to cite.
     */
    fun shortReference(item: CslItem): String? {
        val parts = buildList {
            item.firstAuthorFamily?.let { name ->
                add(if (item.author.size > 1) "$name et al." else name)
            }
            item.year?.let { add("($it)") }
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    /**
     * A section's group heading: its leaf title with the first code point upper-cased.
     */
    fun sectionTitle(path: List<String>): String? {
        val title = path.lastOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        // Cutting after one code point, not one char, keeps a surrogate pair whole when the title
        // starts with a supplementary character.
        val first = title.offsetByCodePoints(0, 1)
        return title.substring(0, first).uppercase(Locale.ROOT) + title.substring(first)
    }

    /**
     * Replaces path-hostile characters with `-`, trims, and cuts to [maxLength];
     * falls back to `notes` when nothing is left.
     */
    fun safeFilename(raw: String, maxLength: Int = 80): String {
        // Each forbidden character becomes one '-', so "a/b:c" turns into "a-b-c"; trimming runs
        // before the length cut.
        val cleaned = raw.split(Regex("""[/\\?%*|"<>:\n\r\t]""")).joinToString("-").trim()
        // The cut can leave trailing whitespace, but an empty result always falls back to "notes".
        return cleaned.take(maxLength).ifEmpty { "notes" }
    }

    // ISO date in UTC, independent of the system locale.
    val dateFormatter: DateTimeFormatter =
        DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC)

    /**
     * One group of notes under a shared heading, in section order. Without section paths the notes
     * group by page instead.
     */
    data class Group(val title: String?, val notes: List<BundleNote>)

    fun groups(bundle: NotesBundle, itemId: String): List<Group> {
        val sections = bundle.sections(itemId)
        // One section with a non-empty path is enough to keep section grouping; otherwise sections
        // are flattened and regrouped by page.
        return if (sections.any { it.path.isNotEmpty() }) {
            sections.map { Group(sectionTitle(it.path), it.notes) }
        } else {
            sections
                .flatMap { it.notes }
                .groupBy { it.page }
                .map { (page, notes) -> Group("p. $page", notes) }
        }
    }
}
