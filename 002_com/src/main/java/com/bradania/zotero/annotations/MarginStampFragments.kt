package com.bradania.zotero.annotations

import java.text.Normalizer
import java.util.Locale

/**
 * Finds pieces of download stamps ("Downloaded by ... on ...") in note text.
 *
 * A stamp is reduced to a skeleton: its code points folded to lowercase, with
 * spaces, hyphens, dashes and combining marks left out, so re-broken lines and
 * hyphenated words keep the same skeleton. A record is the skeleton of a stamp
 * that contains "download", together with its edges (line starts and sentence
 * starts) and the key range of the downloader's name.
 *
 * A piece of text matches a record when a run of its keys equals a run of the
 * record's keys and either covers the whole record, or starts or ends at a
 * record end or edge and is at least PIECE_MIN_LENGTH keys long, or
 * NAME_PIECE_MIN_LENGTH keys long when it overlaps the name.
 */
object MarginStampFragments {

  /** Shorter pieces must overlap the record's name to count. */
  const val PIECE_MIN_LENGTH = 24

  /**
   * Shortest piece that counts when it overlaps the record's name; also the
   * shortest run that is judged at all.
   */
  const val NAME_PIECE_MIN_LENGTH = 12

  /** Keys of "download", which every record must contain. */
  private val DOWNLOAD = "download".map { it.code }.toIntArray()

  /**
   * Folded code points of a text, each with the source range of the character
   * it came from, as parallel arrays in source order.
   */
  class Skeleton(
    val keys: IntArray,
    val source: IntArray,
    val sourceEnd: IntArray,
  ) {
    val size: Int get() = keys.size
  }

  fun skeleton(text: CharSequence): Skeleton {
    val cps = IntList(text.length)
    val starts = IntList(text.length)
    val ends = IntList(text.length)
    var index = 0
    while (index < text.length) {
      val cp = Character.codePointAt(text, index)
      val width = Character.charCount(cp)
      if (!isSpace(cp) && !isIgnorable(cp)) {
        // ASCII is lowercased directly, skipping normalization.
        if (cp < 0x80) {
          cps.add(if (cp in 'A'.code..'Z'.code) cp + 0x20 else cp)
          starts.add(index)
          ends.add(index + width)
        } else {
          // Decompose so accented letters fold to their base letters.
          val decomposed = Normalizer.normalize(String(Character.toChars(cp)), Normalizer.Form.NFKD)
          var inner = 0
          while (inner < decomposed.length) {
            val deco = Character.codePointAt(decomposed, inner)
            inner += Character.charCount(deco)
            // Lowercasing can give several code points, each of which becomes its own key pointing
            // at the same source character.
            val folded = String(Character.toChars(deco)).lowercase(Locale.ROOT)
            var folding = 0
            while (folding < folded.length) {
              val folded0 = Character.codePointAt(folded, folding)
              folding += Character.charCount(folded0)
              // Spaces, hyphens, dashes and combining marks add no key.
              if (isSpace(folded0) || isIgnorable(folded0) ||
                Character.getType(folded0) == Character.NON_SPACING_MARK.toInt()
              ) {
                continue
              }
              cps.add(folded0)
              starts.add(index)
              ends.add(index + width)
            }
          }
        }
      }
      index += width
    }
    return Skeleton(cps.toArray(), starts.toArray(), ends.toArray())
  }

  class Record(
    val keys: IntArray,
    val edges: Set<Int>,
    /** Key range of the downloader's name, or null when the stamp has none. */
    val name: IntRange?,
    /** Positions of each pair of adjacent keys. */
    val starts: Map<Long, IntArray>,
  )

  fun records(stamps: Collection<String>, minLength: Int): List<Record> {
    val out = ArrayList<Record>()
    for (stamp in stamps) {
      val trimmed = stamp.trim()
      if (trimmed.length < minLength) continue
      val shape = skeleton(trimmed)
      // Fewer than two keys gives no adjacent pair to index, so such a stamp could never be found.
      if (shape.size < 2 || !contains(DOWNLOAD, shape.keys))
        continue
      // Stamps with the same keys give one record.
      if (out.any { it.keys.contentEquals(shape.keys) }) continue
      val name = name(trimmed, shape)

      // Line starts and capitalized sentence starts are edges.
      val edges = HashSet<Int>()
      var afterSpace = false
      var afterBreak = false
      var index = 0
      while (index < trimmed.length) {
        val cp = Character.codePointAt(trimmed, index)
        when {
          isNewline(cp) -> {
            // A newline marks the first key after it; keyAt gives the record size when no key
            // follows, which the filter then drops.
            edges.add(keyAt(index, shape))
            afterSpace = true
          }
          isSpace(cp) -> afterSpace = true
          isIgnorable(cp) -> Unit
          else -> {
            // A capital letter starts an edge only after ".", "!" or "?" followed by a space, e.g.
            // "2021. Downloaded".
            if (afterSpace && afterBreak && Character.isUpperCase(cp)) edges.add(keyAt(index, shape))
            // Ignorable characters leave both flags unchanged, so "end.-\nNext" still counts as a
            // break.
            afterBreak = cp == '.'.code || cp == '!'.code || cp == '?'.code
            afterSpace = false
          }
        }
        index += Character.charCount(cp)
      }

      // Edges at the record ends or inside the name are dropped.
      val record =
        Record(
          shape.keys,
          edges.filterTo(HashSet()) { edge ->
            edge > 0 && edge < shape.size &&
              (
                name == null || edge <= name.first ||
                  edge >= name.last + 1
              )
          },
          name,
          HashMap<Long, IntList>()
            .also { posting ->
              for (pos in 0 until shape.size - 1) {
                posting.getOrPut(pair(shape.keys[pos], shape.keys[pos + 1])) {
                  IntList(2)
                }.add(pos)
              }
            }.mapValues { (_, value) -> value.toArray() },
        )
      out.add(record)
    }
    return out
  }

  fun downloadRecords(stamps: Collection<String>, minLength: Int): List<String> =
    stamps
      .filter { stamp ->
        val trimmed = stamp.trim()
        // Same test as records, but returns the stamps themselves, duplicates included.
        trimmed.length >= minLength &&
        contains(DOWNLOAD, skeleton(trimmed).keys)
      }

  /** The first key whose source starts at or after [offset], or the size when none does. */
  private fun keyAt(offset: Int, shape: Skeleton): Int {
    for (key in 0 until shape.size) {
      if (shape.source[key] < offset) continue
      return key
    }
    return shape.size
  }

  /**
   * The key range of the name words after "by" or "via" and before "on" or
   * "at", or null when the stamp has none.
   */
  private fun name(stamp: String, shape: Skeleton): IntRange? {
    val words = ArrayList<Pair<IntRange, String>>()
    var wordStart = -1
    var pos = 0
    // The extra pass at stamp.length flushes the final word.
    while (pos <= stamp.length) {
      val cp = if (pos < stamp.length) Character.codePointAt(stamp, pos) else -1
      if (cp < 0 || isSpace(cp)) {
        if (wordStart >= 0) {
          val span = wordStart until pos
          words.add(span to
            stamp
              .substring(span.first, span.last + 1)
              .lowercase(Locale.ROOT))
          wordStart = -1
        }
      } else if (wordStart < 0) {
        wordStart = pos
      }
      pos += if (cp < 0) 1 else Character.charCount(cp)
    }
    // Words are matched on lowercased raw text, so "by-" or "on," do not count as delimiters.
    val opening = words.indexOfFirst { it.second.startsWith("download") }
    if (opening < 0) return null
    val by = (opening + 1 until words.size).firstOrNull { words[it].second == "by" || words[it].second == "via" } ?: return null
    if (by + 1 >= words.size) return null
    val end = (by + 1 until words.size).firstOrNull { words[it].second == "on" || words[it].second == "at" } ?: words.size
    if (end <= by + 1) return null
    // The name range runs from the first key of the word after "by" to just past the last key of
    // the word before "on"; e.g. "by Jo Smith on" spans the keys of "JoSmith".
    val first = keyAt(words[by + 1].first.first, shape)
    val last = keyAt(words[end - 1].first.last + 1, shape)
    // An empty range happens when the name words hold only ignorable characters.
    return if (first >= last) null else first until last
  }

  /**
   * The source range in [text] of the longest qualifying run of keys that
   * matches a record (the earliest start on ties), or null when none does.
   * A run qualifies when it covers the whole record, or when it starts or ends
   * at a record end or edge and is long enough: PIECE_MIN_LENGTH keys, or
   * NAME_PIECE_MIN_LENGTH keys when it overlaps the record's name.
   */
  fun piece(records: List<Record>, text: CharSequence): IntRange? {
    if (records.isEmpty()) return null
    val top = skeleton(text)
    val topSize = top.size
    // The final key is skipped: a pair's successor must be a skeleton key.
    var bestLength = -1
    var bestStart = 0
    var bestRange: IntRange? = null
    for (record in records) {
      val recordSize = record.keys.size
      // The scan stops before the last text key since each start needs a pair.
      val minimum = minOf(NAME_PIECE_MIN_LENGTH, recordSize)
      // Records shorter than NAME_PIECE_MIN_LENGTH can still match, but only as a whole; e.g. a
      // 9-key record needs a 9-key run.
      for (topStart in 0 until topSize - 1) {
        val candidates = record.starts[pair(top.keys[topStart], top.keys[topStart + 1])] ?: continue
        for (recordStart in candidates) {
          // Extend only at maximal runs: a shorter hit inside is dominated.
          // A run starting at an edge is still judged, since the longer run may be unbounded.
          if (topStart > 0 && recordStart > 0 && recordStart !in record.edges &&
            top.keys[topStart - 1] == record.keys[recordStart - 1]
          ) {
            continue
          }
          var runLength = 2
          while (
            topStart + runLength < topSize && recordStart + runLength < recordSize &&
              top.keys[topStart + runLength] == record.keys[recordStart + runLength]
          ) {
            runLength++
          }
          if (runLength < minimum) continue
          val outcome =
            judged(
              topStart, topStart + runLength, recordStart, recordStart + runLength,
              record, top, text,
            ) ?: continue
          // Ties go to the earliest text start across all records.
          if (outcome.length > bestLength ||
            outcome.length == bestLength && outcome.start < bestStart
          ) {
            bestLength = outcome.length
            bestStart = outcome.start
            bestRange = outcome.range
          }
        }
      }
    }
    return bestRange
  }

  private class Found(
    val length: Int,
    val start: Int,
    val range: IntRange,
  )

  /**
   * Whether the skeleton run [tS, tE) of [text] against [pS, pE) of
   * [record] qualifies, and its source range.
   */
  private fun judged(
    tS: Int,
    tE: Int,
    pS: Int,
    pE: Int,
    record: Record,
    top: Skeleton,
    text: CharSequence,
  ): Found? {
    val recordSize = record.keys.size
    if (pS == 0 && pE == recordSize) {
      // A whole-record match is taken as is, without trimming to word bounds or widening over
      // marks.
      return Found(recordSize, tS, top.source[tS] until top.sourceEnd[tE - 1])
    }
    val startBounded = pS == 0 || pS in record.edges
    val endBounded = pE == recordSize || pE in record.edges
    if (!startBounded && !endBounded) return null
    var runStart = tS
    var runEnd = tE
    var recordStart = pS
    var recordEnd = pE
    /**
     * An open start is moved right to the next word start, so a piece never begins mid-word; the
     * record position moves with it to keep the name test aligned.
     */
    if (!startBounded) {
      while (runStart < runEnd && !startsWord(runStart, top, text)) {
        runStart++
        recordStart++
      }
    }
    if (!endBounded) {
      while (runEnd > runStart && !endsWord(runEnd, top, text)) {
        runEnd--
        recordEnd--
      }
    }
    val nameHit =
      record.name != null &&
        recordStart < record.name.last + 1 &&
        record.name.first < recordEnd
    val length = runEnd - runStart
    /**
     * A run of 18 keys counts only if it overlaps the name; one of 11 never counts, even with the
     * name.
     */
    if (length <= 0 || length < PIECE_MIN_LENGTH && (!nameHit || length < NAME_PIECE_MIN_LENGTH)) {
      return null
    }
    var sourceStart = top.source[runStart]
    var sourceEnd = top.sourceEnd[runEnd - 1]
    /**
     * Hyphens and dashes next to an open end are taken into the range, so removing it leaves no
     * stray dash.
     */
    if (!startBounded) {
      while (sourceStart > 0 && isIgnorable(text[sourceStart - 1].code)) sourceStart--
    }
    if (!endBounded) {
      while (sourceEnd < text.length && isIgnorable(text[sourceEnd].code)) sourceEnd++
    }
    return Found(length, runStart, sourceStart until sourceEnd)
  }

  /** True when key [key] starts a word, skipping ignorable marks to its left. */
  private fun startsWord(key: Int, top: Skeleton, text: CharSequence): Boolean {
    // A key sharing its source character with the key before it (e.g. two keys from one decomposed
    // ligature) never starts a word.
    if (key > 0 && top.source[key - 1] == top.source[key]) return false
    var i = top.source[key] - 1
    while (i >= 0 && isIgnorable(text[i].code) && !isBreak(text[i].code)) i--
    return i < 0 || isBreak(text[i].code)
  }

  /** True when the key before [key] ends a word, skipping ignorable marks to its right. */
  private fun endsWord(key: Int, top: Skeleton, text: CharSequence): Boolean {
    // Likewise the run may not end between two keys of one source character.
    if (key < top.size && top.source[key] == top.source[key - 1]) return false
    var i = top.sourceEnd[key - 1]
    while (i < text.length && isIgnorable(text[i].code) && !isBreak(text[i].code)) i++
    return i >= text.length || isBreak(text[i].code)
  }

  /**
   * Packs two code points into one map key; the mask keeps the second from sign-extending into the
   * first.
   */
  private fun pair(first: Int, second: Int): Long = (first.toLong() shl 32) or (second.toLong() and 0xFFFFFFFFL)

  private fun contains(needle: IntArray, haystack: IntArray): Boolean {
    outer@
    // When the needle is longer than the haystack the range is empty and the result is false.
    for (start in 0..haystack.size - needle.size) {
      for (index in needle.indices) {
        if (haystack[start + index] != needle[index]) continue@outer
      }
      return true
    }
    return false
  }

  private fun isNewline(cp: Int): Boolean =
    cp in 0x0A..0x0D ||
      cp == 0x85 ||
      cp == 0x2028 ||
      cp == 0x2029

  private fun isSpace(cp: Int): Boolean =
    cp in 0x09..0x0D ||
      cp == 0x20 ||
      cp == 0x85 ||
      cp == 0xA0 ||
      cp == 0x1680 ||
      cp in 0x2000..0x200A ||
      cp == 0x2028 ||
      cp == 0x2029 ||
      cp == 0x202F ||
      cp == 0x205F ||
      cp == 0x3000

  /**
   * Hyphens, soft hyphens, zero-width characters, dashes, minus signs and
   * byte-order marks: "refer-ence" and "reference" give the same keys.
   */
  private fun isIgnorable(cp: Int): Boolean =
    cp == '-'.code ||
      cp == 0xAD ||
      cp in 0x200B..0x200D ||
      cp in 0x2010..0x2015 ||
      cp == 0x2060 ||
      cp == 0x2212 ||
      cp == 0xFE58 ||
      cp == 0xFE63 ||
      cp == 0xFEFF ||
      cp == 0xFF0D ||
      cp == 0xFFFE

  // Spaces and the zero-width space separate words.
  private fun isBreak(cp: Int): Boolean = isSpace(cp) || cp == 0x200B

  /** A growable int array. */
  private class IntList(capacity: Int) {
    private var data = IntArray(maxOf(capacity, 4))
    var size = 0
      private set

    fun add(value: Int) {
      // Doubling keeps appends amortized constant; the capacity floor of 4 keeps a zero start from
      // doubling to zero.
      if (size == data.size) data = data.copyOf(size * 2)
      data[size++] = value
    }

    fun toArray(): IntArray = data.copyOf(size)
  }
}
