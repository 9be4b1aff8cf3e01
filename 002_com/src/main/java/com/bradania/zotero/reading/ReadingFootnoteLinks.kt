package com.bradania.zotero.reading

import com.bradania.zotero.reading.citation.CitationAst
import com.bradania.zotero.reading.citation.CitationMention
import org.json.JSONArray
import org.json.JSONObject

/** Turns the superscript footnote markers of a book into links to the notes they point at.
 *
 *  The footnotes are the blocks that citation mentions mark as such. Each marker is matched by
 *  label against the footnote that opens with it, on the same page.
 */
object ReadingFootnoteLinks {

    /** The link’s substance: the marker occupies exactly the text between the two offsets. */
    data class Link(val start: Int, val end: Int, val target: String)

    /** The footnote on `page` labelled `label`. */
    data class Key(val page: Int, val label: String)

    /** The blocks that citation mentions mark as footnotes. */
    fun noteIds(astJson: String): Set<String> {
        /**
         * A malformed string makes the constructor throw; only a missing "blocks" or
         * "citationMentions" array yields an empty set.
         */
        val root = JSONObject(astJson)
        val blocks = root.optJSONArray("blocks") ?: return emptySet()
        val kinds = HashMap<String, String>()
        for (i in 0 until blocks.length()) {
            val block = blocks.optJSONObject(i) ?: continue
            // A later block with the same id overwrites the earlier kind; a block without an id is
            // stored under the empty string.
            kinds[block.optString("id")] = block.optString("kind")
        }
        val mentions = root.optJSONArray("citationMentions") ?: return emptySet()
        val notes = hashSetOf<String>()
        for (i in 0 until mentions.length()) {
            val mention = mentions.optJSONObject(i) ?: continue
            val block = mention.optString("targetBlockId")
            // The block's own kind is passed along with the mention, so the decision can rest on
            // either; an unknown block passes null.
            if (CitationAst.kindOf(mention, kinds[block]) == CitationMention.Kind.FOOTNOTE) {
                notes.add(block)
            }
        }
        return notes
    }

    /** Every footnote of the book by the label it opens with; the first one wins per page and
     *  label. */
    fun targets(noteIds: Set<String>, items: List<ReadingItem>): Map<Key, String> {
        // Without any footnote there is nothing to link, so the items are not scanned.
        if (noteIds.isEmpty()) return emptyMap()
        val targets = linkedMapOf<Key, String>()
        for (item in items) {
            if (item.sourceBlockId !in noteIds) continue
            val text = item.text ?: continue
            val label = FootnoteMarker.opening(text) ?: continue
            // putIfAbsent keeps the first item in list order, so a later note with the same label
            // on the same page never replaces it.
            targets.putIfAbsent(Key(item.sourcePage, label), item.id)
        }
        return targets
    }

    /** The links one surface carries: each marker it contains, paired with the note it points
     *  at. Empty for non-paragraphs, without inline scripts, or when the text opens with a
     *  raised mark. */
    fun links(item: ReadingItem, targets: Map<Key, String>): List<Link> {
        // Only paragraphs with inline scripts can carry markers; with no targets every link lookup
        // would fail anyway.
        if (targets.isEmpty() || item.type != "paragraph" || item.scripts.isEmpty()) return emptyList()
        val text = item.text ?: return emptyList()
        val runs = item.scripts.map {
            InlineScriptRules.BlockRun(
                it.start, it.length, if (it.superscript) InlineScriptRules.Kind.SUPERSCRIPT else InlineScriptRules.Kind.SUBSCRIPT,
            )
        }
        // A paragraph that opens with a raised mark is taken as a footnote itself, so its markers
        // get no links.
        if (FootnoteMarker.opensWithARaisedMark(text, runs)) return emptyList()
        val links = arrayListOf<Link>()
        for (run in runs) {
            if (!FootnoteMarker.isMarker(run, text)) continue
            val label = FootnoteMarker.markerText(run, text)?.trim() ?: continue
            // A marker may yield several candidate labels; the first one with a note on the same
            // page wins, and a marker with none is skipped.
            val target = FootnoteMarker.labels(label).firstNotNullOfOrNull { targets[Key(item.sourcePage, it)] } ?: continue
            // The link covers the whole run, e.g. a run at offset 120 of length 2 gives 120 until
            // 122.
            links.add(Link(run.blockTextOffset, run.blockTextOffset + run.utf16Length, target))
        }
        return links
    }

    /** Links for every item of the column, keyed by item id; items without links are left
     *  out. */
    fun forColumn(items: List<ReadingItem>, noteIds: Set<String>): Map<String, List<Link>> {
        val targets = targets(noteIds, items)
        // With no targets, no item could get a link, so the per-item pass is skipped.
        if (targets.isEmpty()) return emptyMap()
        return items.associate { it.id to links(it, targets) }.filterValues { it.isNotEmpty() }
    }
}
