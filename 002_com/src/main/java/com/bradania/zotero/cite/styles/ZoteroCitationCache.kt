package com.bradania.zotero.cite.styles

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import com.bradania.mendeley.cite.styles.CiteItem

/**
 * Persists the last Zotero-formatted citation per (library, item, style). Each entry stores the
 * item version, the formatted text for each style the item has been rendered in, and only the
 * CSL fields in [keptFields]; everything else is dropped before it touches disk, and a DOI found
 * in the Extra field is lifted out as its own field. Cached styles are carried over only while
 * the item's `version` still equals the cached one.
 */
object ZoteroCitationCache {

    class Formatted(val bib: String, val citation: String)

    class Entry(
        val version: Int,
        /** CSL item JSON, allowlist-trimmed. */
        val data: String? = null,
        /** The item's `parsedDate`, stored alongside the trimmed `data`. */
        val parsedDate: String? = null,
        /** Styles this item has been formatted in, keyed "style|locale". */
        val styles: Map<String, Formatted> = emptyMap(),
    ) {
        /** Rebuilds the item from the stored `data`, or null if it is missing or not valid JSON. */
        val item: CiteItem?
            get() = data?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.let { CiteItemZotero.item(it, parsedDate = parsedDate) }

        fun toJson(): JSONObject {
            val styled = JSONObject()
            // Sorting the style keys, like sorting the data keys in merged, keeps the written JSON
            // stable for identical content.
            for ((key, f) in styles.toSortedMap()) {
                styled.put(key, JSONObject().put("bib", f.bib).put("citation", f.citation))
            }
            return JSONObject()
                .put("version", version)
                .putOpt("data", data)
                .putOpt("parsedDate", parsedDate)
                .put("styles", styled)
        }

        companion object {
            fun fromJson(json: JSONObject): Entry {
                val styled = json.optJSONObject("styles")
                val styles = buildMap {
                    styled?.keys()?.asSequence()?.forEach { key ->
                        val f = styled.optJSONObject(key) ?: return@forEach
                        // Missing bib or citation strings load as empty text rather than dropping
                        // the style.
                        put(key, Formatted(f.optString("bib"), f.optString("citation")))
                    }
                }
                return Entry(
                    version = json.optInt("version"),
                    data = if (json.isNull("data")) null else json.optString("data").takeIf { it.isNotEmpty() },
                    parsedDate = if (json.isNull("parsedDate")) null else json.optString("parsedDate").takeIf { it.isNotEmpty() },
                    styles = styles,
                )
            }
        }
    }

    private val none = Entry(version = -1)
    private val memory = ConcurrentHashMap<String, Entry>()

    fun styleKey(style: CitationStyle) = "${style.zoteroStyleId}|${style.locale}"

    /**
     * Cache file for an item: `cite/<library>-<key>.json` under the account root, where the
     * library is "user" or "g<groupId>" and unsafe characters are replaced with `_`.
     */
    fun file(key: String, groupId: String?, accountRoot: File): File {
        val scope = if (groupId != null) "g$groupId" else "user"
        // A `/` or `..`-free name results because every character outside letters, digits, dot,
        // underscore and hyphen becomes `_`; e.g. "g12-AB:C" becomes "g12-AB_C".
        val name = "$scope-$key".replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(accountRoot, "cite"), "$name.json")
    }

    fun load(key: String, groupId: String?, accountRoot: File): Entry? {
        val f = file(key, groupId, accountRoot)
        // A cached miss is stored as the shared `none` sentinel and compared by identity, so an
        // entry with version -1 read from disk is still returned as a real entry.
        memory[f.path]?.let { return if (it === none) null else it }
        // An unreadable or malformed file counts as a miss and is negative-cached like an absent
        // one.
        val entry = if (!f.isFile) null else runCatching {
            Entry.fromJson(JSONObject(f.readText()))
        }.getOrNull()
        // Negative-cache misses too, so repeated lookups of a missing entry don't re-hit the disk.
        memory[f.path] = entry ?: none
        return entry
    }

    fun store(entry: Entry, key: String, groupId: String?, accountRoot: File) {
        val f = file(key, groupId, accountRoot)
        // Memory is updated before the disk write, so a failed write still serves the new entry
        // until memory is cleared.
        memory[f.path] = entry
        runCatching {
            f.parentFile?.mkdirs()
            AtomicFiles.writeText(f, entry.toJson().toString())
        } // a failed write is ignored
    }

    /**
     * Merges a fresh response into what we kept: the allowlisted fields ([keptFields]) plus
     * the DOI pulled out of the Extra field when not already present, the kept styles if the
     * version is unchanged, and the new style's pair slotted in. Anything else the server sent
     * never reaches disk.
     */
    fun merged(fetched: ZoteroFormattedItem, style: CitationStyle, kept: Entry?): Entry {
        // A kept entry whose version differs is discarded entirely, so its styles are never
        // carried over to a newer item.
        val sameVersion = kept?.takeIf { it.version == fetched.version }
        val data = JSONObject()
        fetched.data.keys().asSequence().filter { it in keptFields }.sorted().forEach { key ->
            data.put(key, fetched.data.opt(key))
        }
        // An explicit DOI field wins; the Extra line is consulted only when the allowlist pass
        // left no DOI.
        if (!data.has("DOI")) {
            CiteItemZotero.extraLines(CiteItemZotero.string(fetched.data.opt("extra")))["doi"]
                ?.let { data.put("DOI", it) }
        }

        // Copying into a new map keeps the cached entry's styles untouched; the new style
        // overwrites any pair under the same key.
        val styles = LinkedHashMap(sameVersion?.styles.orEmpty())
        val bib = fetched.bib
        val citation = fetched.citation
        // A response lacking either bib or citation adds no style, but the data and version are
        // still refreshed.
        if (bib != null && citation != null) {
            styles[styleKey(style)] = Formatted(bib, citation)
        }
        return Entry(fetched.version, data.toString(), fetched.parsedDate, styles)
    }

    /** Drops all in-memory entries, including cached misses. */
    fun forgetMemory() = memory.clear()

    /**
     * The CSL field allowlist: only these fields of a fetched item are kept; everything else is
     * deleted before it reaches disk.
     */
    val keptFields = setOf(
        "key", "itemType",
        "title", "creators",
        "publicationTitle", "proceedingsTitle", "bookTitle", "websiteTitle", "blogTitle",
        "forumTitle", "encyclopediaTitle", "dictionaryTitle",
        "publisher", "university", "institution", "repository", "label", "company",
        "date", "series", "volume", "issue", "pages", "place", "edition",
        "thesisType", "reportType", "websiteType", "genre", "reportNumber", "archiveID",
        "number", "DOI", "url", "ISBN", "accessDate", "language",
    )
}
