/*
 * Labels each paragraph and caption block of a document AST with the canonical section it falls
 * under. It first lists the titled headings in parse order, each paired with its top-level
 * section's canon. It then walks the blocks by their order field and moves to the next expected
 * heading only when a heading block's normalized text equals it exactly.
 */
package com.bradania.zotero.reading.guide

import com.bradania.mendeley.export.SectionExtractor
import org.json.JSONObject

/**
 * The canon of the body section each text block stands in, by block id. A block takes the canon
 * of the top-level section its heading opened; blocks in front matter or in unnamed sections
 * have none. Blocks are read in the order [SectionExtractor.parse] reads them.
 */
fun SectionExtractor.blockCanons(ast: JSONObject): Map<String, SectionExtractor.Canon> {
    val sections = parse(ast)
    val canonOfTop = HashMap<SectionExtractor.Section, SectionExtractor.Canon>()
    // putIfAbsent keeps the first canon met for a section listed under more than one.
    for ((canon, list) in sections.canon) for (section in list) canonOfTop.putIfAbsent(section, canon)
    // Every titled section in the order parse opened them, with its top-level section's canon.
    val headings = ArrayList<Pair<String, SectionExtractor.Canon?>>()
    fun walk(section: SectionExtractor.Section, canon: SectionExtractor.Canon?) {
        if (section.heading.isNotEmpty()) headings += section.heading to canon
        for (child in section.children) walk(child, canon)
    }
    for (section in sections.front) walk(section, null)
    for (section in sections.sections) walk(section, canonOfTop[section])

    val array = ast.optJSONArray("blocks") ?: return emptyMap()
    val blocks = (0 until array.length()).map { array.getJSONObject(it) }.sortedBy { it.optInt("order") }
    val out = LinkedHashMap<String, SectionExtractor.Canon>()
    var next = 0
    var current: SectionExtractor.Canon? = null
    for (block in blocks) {
        val text = normalize(block.optString("text"))
        if (text.isEmpty()) continue
        when (block.optString("kind")) {
            "heading" -> if (next < headings.size && headings[next].first == text) {
                current = headings[next].second
                next++
            }
            "paragraph", "caption" -> {
                val id = block.optString("id")
                val canon = current
                // Blocks before the first matched heading, blocks in front matter and blocks
                // without an id get no entry.
                if (id.isNotEmpty() && canon != null) out[id] = canon
            }
        }
    }
    return out
}
