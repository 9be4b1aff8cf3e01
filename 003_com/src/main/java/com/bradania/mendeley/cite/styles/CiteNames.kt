package com.bradania.mendeley.cite.styles

/**
 * Name formatting primitives shared by the style formatters.
 */
internal object CiteNames {

  /**
   * Formats a contributor list per the style's [CiteNameStyle]:
   * individual names by inversion flags, delimiters, the final delimiter
   * (before "and"), and "et al." truncation when the list reaches
   * [CiteNameStyle.etAlMin] entries.
   */
  fun format(names: List<CiteItem.Name>, style: CiteNameStyle): StyledText {
    if (names.isEmpty()) return StyledText()

    // Decide what to print: all names, or the truncated set plus "et al."
    val truncate = style.etAlMin?.let { names.size >= it && style.etAlUseFirst < names.size } == true
    val printed: List<CiteItem.Name>
    val trailing: CiteItem.Name? // displayed after an ellipsis when useLast applies
    if (truncate) {
      printed = names.take(style.etAlUseFirst)
      // The last name is shown only when at least two names are omitted. With useFirst 3 and 5
      // names, the output is A, B, C, … E. With 4 names it falls back to "et al.".
      trailing = if (style.etAlUseLast && names.size > style.etAlUseFirst + 1) names.last() else null
    } else {
      printed = names
      trailing = null
    }

    val rendered = printed.mapIndexed { i, n ->
      one(
        n,
        style,
        style.inverted == CiteNameStyle.Inversion.ALL ||
          style.inverted == CiteNameStyle.Inversion.FIRST && i == 0,
      )
    }

    var out = StyledText()
    if (truncate) {
      out += rendered.joinToString(style.delimiter)
      if (trailing != null) {
        // ellipsis-style truncation: … then the last name
        out += style.delimiter + "… " + one(trailing, style, style.inverted == CiteNameStyle.Inversion.ALL)
        return out
      }
      // "et al." truncation: name1, name2, et al.
      val precedes = when (style.delimiterPrecedesEtAl) {
        CiteNameStyle.Precedes.ALWAYS -> true
        CiteNameStyle.Precedes.NEVER -> false
        // With CONTEXTUAL, the delimiter goes before "et al." only when two or more names are
        // printed.
        CiteNameStyle.Precedes.CONTEXTUAL -> printed.size > 1
      }
      val joiner = if (precedes) style.delimiter
      else if (CiteText.startsWithLetterLikeLatin(style.etAl)) " " else ""
      out += joiner
      out += StyledText(style.etAl, style.etAlItalic)
      return out
    }
    // The list is non-empty here, so rendered[0] exists.
    if (rendered.size <= 1) {
      out += rendered[0]
      return out
    }

    // name, name[, ]and name
    val head = rendered.dropLast(1).joinToString(style.delimiter)
    val tail = rendered[rendered.size - 1]
    val and = style.and
    if (and == null) {
      out += "$head${style.delimiter}$tail"
    } else {
      val precedes = when (style.delimiterPrecedesLast) {
        CiteNameStyle.Precedes.ALWAYS -> true
        CiteNameStyle.Precedes.NEVER -> false
        // With CONTEXTUAL, two names give "A and B" and three give "A, B, and C".
        CiteNameStyle.Precedes.CONTEXTUAL -> rendered.size > 2
      }
      // The delimiter is trimmed because the template adds its own space around the "and" term. ",
      // " becomes "," in "A, B, and C".
      val join = if (precedes) style.delimiter.trim() else ""
      out += "$head$join $and $tail"
    }
    return out
  }

  /** Renders a single name, family-first when [inverted]. */
  fun one(name: CiteItem.Name, style: CiteNameStyle, inverted: Boolean): String {
    val literal = name.literal
    if (literal != null) {
      // literal names are uppercased only when they contain Latin-like letters
      return if (style.uppercaseFamily && CiteText.hasRomanesque(literal)) literal.uppercase() else literal
    }
    val family = name.family.orEmpty()
    val given = name.given?.let { CiteText.clean(it) }
    if (name.isCJKOrder) {
      // East Asian names: family then given, no spacing between
      return if (style.short) family else "$family${given.orEmpty()}"
    }
    val famOut = if (style.uppercaseFamily) family.uppercase() else family
    if (style.short) return famOut
    if (given == null) return famOut

    val givenOut = style.initialize?.takeIf { style.initials }
      ?.let { initials(given, it, style.hyphenInitials, style.spacedInitials) } ?: given
    // An empty initials result, such as from a blank given name, falls back to the family name
    // alone.
    if (givenOut.isEmpty()) return famOut

    return if (inverted) "$famOut${style.sortSeparator}$givenOut" else "$givenOut $famOut"
  }

  /**
   * Converts a given-name string to initials (citeproc `initialize`):
   * each capitalized word or hyphenated part takes its first letter, and a
   * second capital followed by a lowercase letter ("CHristine") yields a
   * two-letter initial ("Ch"); parts not starting with a capital are kept
   * whole. Already-abbreviated input is idempotent ("R. L." → "R. L.");
   * non-Latin names pass through as-is.
   *
   * @param terminator text appended after each initial; a trailing space
   *   separates the words.
   * @param hyphen when false, hyphens are treated as word breaks.
   * @param spaced when true, the words' initials are separated by a space whatever the terminator.
   */
  fun initials(given: String, terminator: String, hyphen: Boolean, spaced: Boolean = false): String {
    if (!CiteText.startsWithLetterLikeLatin(given)) return given

    val source = if (hyphen) given else given.replace("-", " ")
    val tight = terminator.trimEnd(' ')
    val tokens = ArrayList<String>()
    for (word in source.split(" ").filter { it.isNotEmpty() }) {
      val parts = word.split("-").filter { it.isNotEmpty() }
      val written = ArrayList<String>()
      for (part in parts) {
        val first = part.firstOrNull()
        if (first != null && first.isUpperCase()) {
          var initial = first.toString()
          val rest = part.substring(1)
          // Two capitals followed by a lowercase letter keep a two-letter initial, so "CHristine"
          // becomes "Ch".
          if (rest.length >= 2 && rest[0].isUpperCase() && rest[1].isLowerCase()) {
            initial += rest[0].lowercase()
          }
          written.add(initial)
          continue
        }
        written.add(part)
      }
      // Only initial-form parts receive the terminator
      tokens.add(written.joinToString("-") {
        // Parts of at most two characters that start with a capital are treated as initials and
        // get the terminator without its trailing space.
        if (it.length <= 2 && it.firstOrNull()?.isUpperCase() == true) it + tight else it
      })
    }
    // Words are separated by a space only when the terminator ends with one. With ". ", "John
    // Ronald" becomes "J. R.".
    val space = if (spaced || terminator.endsWith(" ")) " " else ""
    return tokens.joinToString(space).trim(' ', '\t')
  }
}
