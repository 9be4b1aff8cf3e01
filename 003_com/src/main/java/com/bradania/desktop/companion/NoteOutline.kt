package com.bradania.desktop.companion

import com.bradania.desktop.reader.NoteSource

/**
 * The structural model of a markdown note: its
 * [sections][NoteOutline.Section] and the [blocks][NoteOutline.Block]
 * inside them.
 *
 * Both are addressed by content-hash ids (a kind prefix plus the fnv1a
 * hash of the unit's exact text, with `#n` appended for its n-th
 * occurrence in document order, counted from 0).
 *
 * Every block is an exact, contiguous line span of the parsed text.
 * Edits (move / delete / body-replace / heading rename / insert) splice
 * whole lines and return the new text; the outline itself is never
 * changed. The blocks:
 *
 * - **paragraphs** ([Kind.PARAGRAPH]).
 * - **annotations** ([Kind.FRAGMENT]): a paragraph ending in a source
 *   marker line, merged with the `>` quote group directly above it when
 *   there is one; quote, citation and comment are parsed from it.
 * - **fences** ([Kind.FENCE]) and preserved regions or front matter
 *   ([Kind.OPAQUE]). Opaque blocks are never moved, deleted or edited.
 *
 * The parser recognizes only blank-line paragraphs, fenced blocks, ATX
 * headings, front matter, the bradania region markers and the marker
 * line; anything else is folded into the paragraph that contains it.
 */
class NoteOutline private constructor(
  /** The parsed markdown, verbatim (`\n`-joined). Never re-rendered:
   * every op splices lines and returns the new text. */
  val text: String,
  /** [text] split on `\n` — the one thing every op works on. */
  private val lines: List<String>,
  /** Top-to-bottom; the region before the first heading is a synthetic
   * level-0 section with no heading. */
  val sections: List<Section>,
) {
  /** All blocks, in document order. */
  val blocks: List<Block> get() = sections.flatMap { it.blocks }

  enum class Kind { PARAGRAPH, FRAGMENT, FENCE, OPAQUE }

  data class Block(
    /** The kind's first letter, `:`, and the content hash of the span's
     * exact lines, suffixed `#n` by its occurrence in document order. */
    val id: String,
    val kind: Kind,
    /** Inclusive 0-based line range in the source. */
    val lines: IntRange,
    /** The span's lines verbatim; for fragments, without the marker
     * line. */
    val body: String,
    /** The annotation marker line (fragments only). */
    val markerLine: Int? = null,
    val source: NoteSource? = null,
    /** The fragment's `>` lines, trailing citation stripped. */
    val quote: String? = null,
    /** The trailing citation, e.g. `[@key, p. 3]`. */
    val citation: String? = null,
    /** The fragment's non-quote, non-blank lines. */
    val comment: String? = null,
  ) {
    /**
     * Opaque blocks (front matter and preserved regions) are the only ones move, step, delete and
     * replaceBody refuse.
     */
    val movable: Boolean get() = kind != Kind.OPAQUE
  }

  data class Section(
    /** `s` + level + `:` + the content hash of the section's title,
     * suffixed `#n` by its occurrence in document order. */
    val id: String,
    /** 0 for the document preamble, 1..6 for headings. */
    val level: Int,
    val title: String,
    /** Null for the preamble. */
    val headingLine: Int?,
    /** The heading line (if any) through the line before the next
     * heading. */
    val lines: IntRange,
    val blocks: List<Block>,
  )

  fun block(id: String): Block? = blocks.find { it.id == id }

  fun section(id: String): Section? = sections.find { it.id == id }

  fun sectionOf(blockId: String): Section? =
    sections.find { section -> section.blocks.any { it.id == blockId } }

  /** The first section with a heading titled [title] (trimmed). */
  fun sectionTitled(title: String): Section? =
    sections.find { it.headingLine != null && it.title == title.trim() }

  /** The first line of [blockId]'s span. */
  fun firstLine(blockId: String): Int? = block(blockId)?.lines?.first

  /**
   * Move [blockId] so it lands at index [index] of section
   * [sectionId]'s block sequence. Returns the new text, the unchanged
   * [text] for a no-op, or null when either id is unknown or the
   * block is opaque.
   */
  fun move(blockId: String, sectionId: String, index: Int): String? {
    val block = block(blockId) ?: return null
    if (!block.movable) return null
    val target = section(sectionId) ?: return null

    val removal = removalRange(block)
    // Out-of-range slots are clamped, so any index below 0 means first and any index past the end
    // means last.
    val anchor = insertionAnchor(target, index.coerceIn(0, target.blocks.size))
    // Dropping inside its own removal span, at or below its first line.
    if (anchor in removal.first..(removal.last + 1) && anchor >= block.lines.first) return text // same spot
    // An anchor past the removal start shifts up by the removed span's size, because those lines
    // vanish before the insert. For example, removal 4..6 (3 lines) with anchor 10 gives 7. An
    // anchor at or before the removal start keeps its index.
    val to = if (anchor > removal.first) anchor - (removal.last - removal.first + 1) else anchor

    val kept = without(removal)
    val moved = blockLines(block)
    return insertAt(kept, to.coerceAtLeast(0).coerceAtMost(kept.size), moved).joinToString("\n")
  }

  /** Move up (`delta < 0`) or down (`delta > 0`): one slot within the
   * block's section, or to the adjacent section's far end once at the
   * edge. Null when nothing is there to step into. */
  fun step(blockId: String, delta: Int): String? {
    val section = sectionOf(blockId) ?: return null
    val movable = section.blocks.filter { it.movable }
    val at = movable.indexOfFirst { it.id == blockId }
    if (at < 0) return null
    if (at + delta in movable.indices) {
      // Slot next to the neighboring movable block, skipping any opaque
      // block in between.
      val target = section.blocks.indexOf(movable[at + delta]) + if (delta > 0) 1 else 0
      return move(blockId, section.id, target)
    }
    // Outside the section list (before the first or after the last section) there is nowhere to
    // go, so the result is null.
    val into = sections.getOrNull(sections.indexOf(section) + delta) ?: return null
    // At the section edge, moving down lands at slot 0 of the next section and moving up lands
    // after the last block of the previous one. Sections without headings are stepped into as
    // well.
    return move(blockId, into.id, if (delta > 0) 0 else into.blocks.size)
  }

  /**
   * The sections a drag of [sectionId] would carry under its heading
   * (document order, [sectionId] first) — every following section of
   * strictly deeper level, up to the next heading of its own level or
   * above. Moving a parent moves its children too: the tree stays
   * intact. Empty for unknown ids, the preamble and level-1 headings.
   */
  fun subtree(sectionId: String): List<Section> {
    val at = sections.indexOfFirst { it.id == sectionId }
    val head = sections.getOrNull(at) ?: return emptyList()
    // The preamble and level-1 sections are never dragged as subtrees.
    if (head.headingLine == null || head.level < 2) return emptyList()
    // Collection stops at the next heading of the same or shallower level. The headingLine check
    // skips the preamble, though it only ever comes first.
    val end = ((at + 1) until sections.size).find {
      sections[it].headingLine != null && sections[it].level <= head.level
    } ?: sections.size
    return sections.subList(at, end)
  }

  /**
   * Where [sectionId]'s subtree could land: each heading of level 2 up
   * to its own level outside its subtree, other than the one right
   * after it (id = land just above it), and — unless it already ends
   * the note — the note's end (null).
   */
  fun sectionDropPlaces(sectionId: String): List<String?> {
    val gathered = subtree(sectionId)
    if (gathered.isEmpty()) return emptyList()
    val level = gathered.first().level
    // This is the section right after the subtree, or null when the subtree runs to the note's
    // end.
    val nextLiveHeading = sections.getOrNull(sections.indexOf(gathered.first()) + gathered.size)
    val places = mutableListOf<String?>()
    sections.forEach { s ->
      if (s.headingLine != null && s.level in 2..level && s !in gathered && s != nextLiveHeading) {
        places += s.id
      }
    }
    // The end of the note is offered only when the subtree doesn't already sit there.
    if (nextLiveHeading != null) places += null
    return places
  }

  /**
   * Re-place the section with its subtree immediately before
   * [beforeId]'s heading, or at the note's end for `null`. The move is
   * the line-span splice every other op uses; a no-op — dropping where
   * the subtree already is — returns the unchanged text, while any
   * other non-listed place returns null.
   */
  fun moveSection(sectionId: String, beforeId: String?): String? {
    val gathered = subtree(sectionId)
    if (gathered.isEmpty()) return null
    val nextLiveHeading = sections.getOrNull(sections.indexOf(gathered.first()) + gathered.size)
    // This check must come before the drop-places check, because the heading right after the
    // subtree is deliberately left out of those places. Dropping there is a no-op, not an error.
    // It also covers beforeId == null when the subtree already ends the note, since both sides are
    // null.
    if (beforeId == nextLiveHeading?.id) return text
    if (beforeId !in sectionDropPlaces(sectionId)) return null
    // This is always a heading, because subtree returns an empty list for the preamble.
    val start = gathered.first().headingLine!!
    // Carry the heading through its last non-blank line; trailing blanks
    // stay behind.
    val end = (nextLiveHeading?.headingLine ?: lines.size) - 1
    var region = end
    // Trailing blank lines are left in place, so the gap before the following heading survives the
    // move. The span never shrinks below the heading line.
    while (region > start && lines[region].isBlank()) region--
    val span = start..region
    val levelLines = lines.subList(start, region + 1)
    val removal = removalRange(span)
    // Anchor on the target's heading line.
    val anchor = beforeId?.let { section(it)?.headingLine } ?: contentEnd()
    var to = anchor
    // Same shift as in move. For example, removal 2..9 (8 lines) with anchor 20 gives 12.
    if (to > removal.first) to -= removal.last - removal.first + 1
    val kept = without(removal)
    val at = to.coerceAtLeast(0).coerceAtMost(kept.size)
    return insertAt(kept, at, levelLines).joinToString("\n")
  }

  /**
   * Swap the section (with its subtree) with the previous (`delta < 0`)
   * or next same-level sibling under the same parent. Null when there
   * is none.
   */
  fun stepSection(sectionId: String, delta: Int): String? {
    val gathered = subtree(sectionId)
    if (gathered.isEmpty()) return null
    val head = gathered.first()
    val headAt = sections.indexOf(head)
    if (delta < 0) {
      for (i in headAt - 1 downTo 0) {
        val prior = sections[i]
        if (prior.headingLine == null) continue
        // Reaching a shallower heading means this section is the first child of its parent, so
        // there is nothing to swap with.
        if (prior.level < head.level) return null
        if (prior.level == head.level) return moveSection(sectionId, prior.id)
      }
      return null
    }
    // Only the section directly after this subtree can be the next sibling. Anything else there is
    // a shallower heading or the end of the note.
    val sibling = sections.getOrNull(headAt + gathered.size)
      ?.takeIf { it.headingLine != null && it.level == head.level } ?: return null
    // Stepping down drops in front of whatever follows the sibling's whole subtree, so the sibling
    // and its children end up above this section. A null here means the note's end.
    val dropBefore = sections.getOrNull(sections.indexOf(sibling) + subtree(sibling.id).size)
    // A shallower heading there is not a drop place, so the sibling moves above this section.
    if (dropBefore != null && dropBefore.level < head.level) return moveSection(sibling.id, head.id)
    return moveSection(sectionId, dropBefore?.id)
  }

  /** Insert a heading after [afterSectionId]'s last line, or at the end
   * of the content when it is null or unknown. */
  fun insertHeading(afterSectionId: String?, level: Int, title: String): String {
    // When the section id is known, the heading goes on the line after that section's last line.
    val after = afterSectionId?.let { section(it)?.lines?.last }?.plus(1) ?: contentEnd()
    // The level is clamped to 1..6, so 0 becomes "#" and 9 becomes "######".
    return insertAt(lines, after.coerceAtMost(lines.size), listOf(headingLine(level.coerceIn(1, 6), title))).joinToString("\n")
  }

  private fun headingLine(level: Int, title: String) =
    "#".repeat(level) + " " + title.trim()

  /** Rename a section's heading in place; a section without a heading
   * line returns null. */
  fun renameHeading(sectionId: String, title: String): String? {
    val section = section(sectionId) ?: return null
    val line = section.headingLine ?: return null
    // The original level is kept, and only the title text changes.
    val next = lines.toMutableList().also { it[line] = headingLine(section.level, title) }
    return next.joinToString("\n")
  }

  /** Delete one block and its detached separation. Null for unknown or
   * opaque blocks. */
  fun deleteBlock(blockId: String): String? {
    val block = block(blockId) ?: return null
    if (!block.movable) return null
    return without(removalRange(block)).joinToString("\n")
  }

  /** Replace a block's lines with [body], keeping a fragment's marker
   * line last. */
  fun replaceBody(blockId: String, body: String): String? {
    val block = block(blockId) ?: return null
    if (!block.movable) return null
    // The marker text is read from the current lines, so it is kept verbatim whatever body the
    // caller passes.
    val marker = block.markerLine?.let { lines[it] }
    val replacement = buildList {
      // A single trailing newline run in the body is dropped, so "a\n" replaces the span with one
      // line, not two.
      addAll(body.trimEnd('\n').split('\n'))
      if (marker != null) add(marker)
    }
    // This replaces exactly the block's span, including the old marker line, with no blank-line
    // padding added.
    return lines.toMutableList().apply { subList(block.lines.first, block.lines.last + 1).clear(); addAll(block.lines.first, replacement) }.joinToString("\n")
  }

  /**
   * Append [block] after [sectionId]'s last block.
   */
  fun appendToSection(sectionId: String, block: String): String? {
    val target = section(sectionId) ?: return null
    // This lands after the last block, after the heading when there are none, or at the top of an
    // empty preamble.
    val at = insertionAnchor(target, target.blocks.size)
    // The block is spliced in verbatim.
    return insertAt(lines, at.coerceAtMost(lines.size), block.trimEnd('\n').split('\n')).joinToString("\n")
  }

  // ── internals ──

  /**
   * The lines removing a span takes: the span plus the blank run after
   * it (never the final-newline terminator), or, when no blank follows,
   * the blank run before it.
   */
  private fun removalRange(block: Block): IntRange = removalRange(block.lines)

  private fun removalRange(own: IntRange): IntRange {
    val terminal = terminalLine()
    var end = own.last
    // Trailing blank lines are taken, but the empty last line produced by a final newline is
    // always left, so the text keeps its final newline after the removal.
    while (end + 1 < lines.size && end + 1 != terminal && lines[end + 1].isBlank()) end += 1
    // When trailing blanks were taken, the leading gap is left alone. Taking both would glue the
    // neighbours together.
    if (end != own.last) return own.first..end // blank on the trailing side: done
    var start = own.first
    // With no trailing blank, for example at the end of the note, the blank lines before the span
    // go instead, so no double gap is left behind.
    while (start - 1 >= 0 && lines[start - 1].isBlank()) start -= 1
    return start..end
  }

  /** The empty last line a final newline produces, or -1. */
  private fun terminalLine(): Int =
    if (lines.isNotEmpty() && lines.last().isEmpty() && text.endsWith("\n")) lines.lastIndex else -1

  private fun contentEnd(): Int {
    var end = lines.size
    // contentEnd is an exclusive index past the last non-blank line. An all-blank text gives 0.
    while (end > 0 && lines[end - 1].isBlank()) end -= 1
    return end
  }

  /** The line a block lands on at slot [index] of [target]: that slot's
   * block, after the last block, after the heading, or the section's
   * first line. */
  private fun insertionAnchor(target: Section, index: Int): Int =
    when {
      index < target.blocks.size -> target.blocks[index].lines.first
      target.blocks.isNotEmpty() -> target.blocks.last().lines.last + 1
      target.headingLine != null -> target.headingLine + 1
      else -> target.lines.first  // empty preamble: top of doc
    }

  private fun blockLines(block: Block): List<String> = lines.subList(block.lines.first, block.lines.last + 1)

  private fun without(range: IntRange): List<String> = lines.filterIndexed { i, _ -> i !in range }

  /** Splice [newLines] into [base] at line [at], adding a blank line on
   * each side that abuts a non-blank line, and keeping the final
   * newline when appending at the end. */
  private fun insertAt(base: List<String>, at: Int, newLines: List<String>): List<String> {
    val out = ArrayList<String>(base.size + newLines.size + 2)
    out.addAll(base.subList(0, at))
    // This pads with a blank line only when the neighbour is non-blank, so an existing gap is
    // reused rather than doubled.
    if (at > 0 && !base[at - 1].isBlank()) out.add("")
    out.addAll(newLines)
    if (at < base.size && !base[at].isBlank()) out.add("")
    // When appending at the end of a newline-terminated text, a trailing "" is added so the joined
    // result still ends with a newline.
    if (at == base.size && base.isNotEmpty() && text.endsWith("\n")) out.add("")
    out.addAll(base.subList(at, base.size))
    // The padding above can leave two empty lines at the end. One is dropped so the note ends with
    // a single final newline.
    if (at == base.size && out.size >= 2) {
      // Never end with two empty lines when appending.
      if (out[out.lastIndex].isEmpty() && out[out.lastIndex - 1].isEmpty()) out.removeAt(out.lastIndex)
    }
    return out
  }

  companion object {
    private val ATX = Regex("""^ {0,3}(#{1,6})(?:[ \t]+(.*?))?[ \t]*$""")
    private val FENCE = Regex("""^ {0,3}(`{3,}|~{3,})(.*)$""")

    /** A trailing citation: pandoc `[@key]`, LaTeX `\cite{}`, `@key`
     * or a parenthetical. */
    private val CITATION = Regex("""\s*(\[@[^\]]*]|\\cite\w*(?:\[[^\]]*])?\{[^}]*}|@[\w:.-]+(?:\s\[[^\]]*])?|\([^()]*\))\s*$""")

    private const val REGION_BEGIN = "<!-- bradania:begin"
    private const val REGION_END = "<!-- bradania:end -->"

    /** The intermediate units assembled into sections — internal only;
     * the public model is [Section] + [Block]. */
    private sealed class Unit {
      /** An ATX heading (level 1..6). */
      data class Heading(val line: Int, val level: Int, val title: String) : Unit()
      /** A contiguous line span: paragraph, fence, preserved region or
       * fragment. */
      data class Chunk(val kind: Kind, val lines: IntRange) : Unit()
    }

    /** A section being collected during [parse]. */
    private class SectionDraft(val level: Int, val title: String, val headingLine: Int?, val start: Int) {
      val blocks = ArrayList<Block>()
    }

    fun parse(text: String): NoteOutline {
      val lines = text.split('\n')
      val units = scan(lines)
      val sections = ArrayList<Section>()
      val idsSeen = HashMap<String, Int>()
      var current = SectionDraft(0, "", null, 0)

      /** Disambiguate in document order: the n-th occurrence of a key
       * (from 0) becomes `key#n`. */
      fun uniqueId(key: String): String {
        // merge returns the new count, which is 1 on first sight, so the first occurrence gets #0
        // and the third gets #2. The non-null assertion holds because merge never returns null
        // when the remapping function returns non-null.
        val count = idsSeen.merge(key, 1) { old, _ -> old + 1 }!!
        return "$key#${count - 1}"
      }

      fun close(endExclusive: Int) {
        // The coercion keeps the range non-empty for a section that closes on its own heading
        // line, for example two headings in a row, giving start..start. An empty preamble keeps
        // its empty range, so it never covers the first heading's line.
        val end = if (current.headingLine == null) endExclusive - 1 else (endExclusive - 1).coerceAtLeast(current.start)
        val title = current.title
        sections += Section(
          uniqueId("s${current.level}:" + fnv1a(title)),
          current.level,
          title,
          current.headingLine,
          current.start..end,
          current.blocks.toList(),
        )
      }

      for (unit in units) when (unit) {
        is Unit.Heading -> {
          // Reaching a heading closes the section in progress. The preamble is always emitted,
          // even when it is empty.
          close(unit.line)
          current = SectionDraft(unit.level, unit.title, unit.line, unit.line)
        }
        is Unit.Chunk -> {
          val block = describe(unit, lines)
          // The first letter of the lowercased kind name becomes the id prefix. The hash below
          // covers the full span, marker line included for fragments.
          val type = block.kind.name.lowercase().first()
          val key = type.toString() + ":" + fnv1a(
            lines.subList(unit.lines.first, unit.lines.last + 1).joinToString("\n")
          )
          val id = uniqueId(key)
          current.blocks.add(block.copy(id = id))
        }
      }
      // The last section runs to the final line, including a trailing empty line.
      close(lines.size)
      return NoteOutline(text, lines, sections)
    }

    /** Walk the lines once, carving the unit kinds, and return the units
     * in document order. Fences and regions that are never closed run to
     * the last non-empty line. */
    private fun scan(lines: List<String>): List<Unit> {
      val out = mutableListOf<Unit>()
      var i = 0
      var paragraphStart = -1

      fun closeParagraph(endExclusive: Int) {
        if (paragraphStart >= 0 && endExclusive > paragraphStart)
          out += Unit.Chunk(Kind.PARAGRAPH, paragraphStart until endExclusive)
        paragraphStart = -1
      }

      // Front matter is recognised only when the text starts with "---". It ends at the next "---"
      // or "..." and becomes one opaque block, so it is never reordered. Without a closing line,
      // nothing is treated as front matter.
      frontMatterEnd(lines)?.let { end -> out += Unit.Chunk(Kind.OPAQUE, 0..end); i = end + 1 }

      while (i < lines.size) {
        val line = lines[i]
        val fence = FENCE.matchEntire(line)
        when {
          line.isBlank() -> {
            closeParagraph(i)
            i += 1
          }
          fence != null -> {
            closeParagraph(i)
            // An unclosed fence swallows everything through the last non-empty line, so later
            // headings belong to the fence.
            val end = closingFence(lines, i + 1, fence.groupValues[1]) ?: lastContentLine(lines, i)
            out += Unit.Chunk(Kind.FENCE, i..end)
            i = end + 1
          }
          (line.trimStart().startsWith(REGION_BEGIN)) -> {
            closeParagraph(i)
            // An unclosed region is absorbed in the same way as an unclosed fence.
            val end = regionEnd(lines, i + 1) ?: lastContentLine(lines, i)
            out += Unit.Chunk(Kind.OPAQUE, i..end)
            i = end + 1
          }
          // A heading line is recognised only outside a paragraph. A "#" line directly under
          // paragraph text stays in that paragraph.
          ATX.matches(line) && paragraphStart < 0 -> {
            val match = ATX.matchEntire(line)!!
            val level = match.groupValues[1].length
            // The replace removes the optional closing #-sequence of an ATX heading, so "## Title
            // ##" gets the title "Title".
            val title = match.groupValues[2].replace(Regex("""(?:^|[ \t]+)#+$"""), "").trim()
            out += Unit.Heading(i, level, title)
            i += 1
          }
          else -> {
            if (paragraphStart < 0) paragraphStart = i
            i += 1
          }
        }
      }
      closeParagraph(lines.size)
      return mergeFragments(out, lines)
    }

    private fun frontMatterEnd(lines: List<String>): Int? {
      if (lines.firstOrNull()?.trim() != "---") return null
      // Trimming is applied, so indented or space-padded delimiters still count.
      for (i in 1 until lines.size) if (lines[i].trim() == "---" || lines[i].trim() == "...") return i
      return null
    }

    /** Fence close: a fence of the same character, at least as long,
     * with nothing after it. */
    private fun closingFence(lines: List<String>, from: Int, open: String): Int? {
      for (i in from until lines.size) {
        val fence = FENCE.matchEntire(lines[i]) ?: continue
        val marks = fence.groupValues[1]
        // A closing fence needs the same character, a length at least that of the opener, and
        // nothing after it. A "```kotlin" line inside a fence therefore never closes it.
        if (marks[0] == open[0] && marks.length >= open.length && fence.groupValues[2].isBlank())
          return i
      }
      return null
    }

    private fun regionEnd(lines: List<String>, from: Int): Int? =
      (from until lines.size).firstOrNull { lines[it].trim() == REGION_END }

    /**
     * Turn each paragraph ending in a marker line into a fragment. When
     * it does not start with `>` and the paragraph right before it is
     * all `>` lines without a marker, the two merge into one fragment.
     */
    private fun mergeFragments(units: List<Unit>, lines: List<String>): List<Unit> {
      val out = mutableListOf<Unit>()
      for (unit in units) {
        val chunk = unit as? Unit.Chunk
        // Only paragraphs whose last line is a marker line become fragments. Headings, fences and
        // opaque blocks pass through untouched.
        if (chunk == null || chunk.kind != Kind.PARAGRAPH ||
          !NoteSource.isMarkerLine(lines[chunk.lines.last])
        ) { out += unit; continue }

        val startsQuote = lines[chunk.lines.first].trimStart().startsWith(">")
        val previous = out.lastOrNull() as? Unit.Chunk
        // Merging needs an immediately preceding paragraph made entirely of ">" lines with no
        // marker of its own. Only the directly preceding unit is considered, so the two are
        // separated only by blank lines.
        if (!startsQuote && previous != null && previous.kind == Kind.PARAGRAPH &&
          isQuoteGroup(previous, lines) && !NoteSource.isMarkerLine(lines[previous.lines.last])
        ) {
          out.removeAt(out.lastIndex)
          out += Unit.Chunk(Kind.FRAGMENT, previous.lines.first..chunk.lines.last)
        } else {
          out += Unit.Chunk(Kind.FRAGMENT, chunk.lines)
        }
      }
      return out
    }

    /** The last non-empty line at or after [from], for a fence or
     * region that is never closed. */
    private fun lastContentLine(lines: List<String>, from: Int): Int {
      // This trims only truly empty lines. Whitespace-only lines count as content here.
      var end = lines.lastIndex
      // Never trim below the opening line.
      while (end > from && lines[end].isEmpty()) end -= 1
      return end.coerceAtLeast(from)
    }

    private fun isQuoteGroup(chunk: Unit.Chunk, lines: List<String>): Boolean =
      chunk.lines.all { lines[it].trimStart().startsWith(">") }

    private fun describe(unit: Unit.Chunk, lines: List<String>): Block {
      val own = lines.subList(unit.lines.first, unit.lines.last + 1)
      if (unit.kind != Kind.FRAGMENT) return Block("", unit.kind, unit.lines, own.joinToString("\n"))
      val marker = unit.lines.last
      // Lines starting with `>` are the quote; the other non-blank lines
      // are the comment.
      val block = own.dropLast(1)
      val body = block.joinToString("\n")
      val quoteLines = block.filter { it.trimStart().startsWith(">") }
        .map { it.trimStart().removePrefix(">").removePrefix(" ") }
      // Blank lines are dropped from the comment. When nothing remains, it becomes null rather
      // than "".
      val rest = block.filterNot { it.trimStart().startsWith(">") || it.isBlank() }.joinToString("\n").trim().ifEmpty { null }
      var quote: String? = null
      var citation: String? = null
      var comment = rest
      if (quoteLines.isNotEmpty()) {
        val split = splitCitation(quoteLines.last())
        citation = split.second
        // The citation is cut off the last quote line only, and the remaining quote lines are kept
        // as they are.
        quote = quoteLines.dropLast(1).plus(split.first).joinToString("\n").trim().ifEmpty { null }
      } else if (comment != null) {
        // Without any quote lines, the citation is looked for at the end of the comment instead.
        val split = splitCitation(comment)
        citation = split.second
        comment = split.first.ifEmpty { null }
      }
      return Block("", Kind.FRAGMENT, unit.lines, body, marker, NoteSource.parse(lines[marker]), quote, citation, comment)
    }

    private fun splitCitation(line: String): Pair<String, String?> {
      val match = CITATION.find(line) ?: return line to null
      // The text before the citation is right-trimmed, so "text [@k]" splits into "text" and
      // "[@k]".
      return line.substring(0, match.range.first).trimEnd() to match.groupValues[1].trim()
    }

    /** 64-bit FNV-1a over the UTF-8 bytes, as 16 hex digits; never
     * Kotlin's `hashCode`. */
    internal fun fnv1a(s: String): String {
      // This is the standard 64-bit FNV offset basis, written as a signed Long. Multiplication
      // wraps in 64 bits.
      var hash = -0x340d631b7bdddcdbL
      for (byte in s.toByteArray()) {
        // The mask turns a negative signed byte into 0..255 before the xor.
        hash = hash xor (byte.toLong() and 0xff)
        hash *= 0x100000001b3L
      }
      // toHexString omits leading zeros, so padding keeps every id hash exactly 16 digits long.
      return java.lang.Long.toHexString(hash).padStart(16, '0')
    }
  }
}
