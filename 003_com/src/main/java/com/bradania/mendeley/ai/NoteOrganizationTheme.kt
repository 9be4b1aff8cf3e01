package com.bradania.mendeley.ai

/**
 * The built-in theme every note organization renders with: a fixed header and one `##` section
 * per labelled group, followed by a section for the notes left out of every group.
 *
 * [words] carries the producer's localized sentences, resolved by the caller.
 */
object NoteOrganizationTheme {

  /**
   * Localized sentences the caller resolves from its own resource table.
   *
   * @param intro The header sentence; a `%1$s` placeholder is where the organization's model id
   *   goes.
   * @param unplaced Heading for the section of notes the model left out of every group.
   */
  data class Words(val intro: String, val unplaced: String)

  /**
   * Builds front matter, a `#` heading, the intro sentence, then one `##` section per group in
   * order, with the unplaced section last and only when it has notes.
   */
  fun text(
    title: String,
    created: String,
    organization: NoteOrganization,
    words: Words,
    block: (OwnNote) -> String,
  ): String {
    /**
     * Newlines are flattened so a multi-line title cannot break the front matter or the heading
     * line.
     */
    val heading = title.replace("\n", " ")
    val out = StringBuilder()
    out.append("---\ntitle: ").append(heading).append("\ncreated: ").append(created).append("\n---\n\n")
    out.append("# ").append(heading).append("\n\n")
    /**
     * Every `%1$s` in the intro is replaced literally; an intro without it renders unchanged.
     */
    out.append(words.intro.replace("%1\$s", organization.modelID)).append("\n")
    val sections = buildList {
      for (group in organization.groups) add(group.label to group.notes)
      if (organization.unplaced.isNotEmpty()) add(words.unplaced to organization.unplaced)
    }
    for ((sectionTitle, sectionNotes) in sections) {
      // Groups are rendered even when empty, so a group with no notes still shows its heading.
      out.append("\n## ").append(sectionTitle.replace("\n", " ")).append("\n")
      for (note in sectionNotes) {
        // A blank line before every rendered note, whatever [block] returns; its trailing
        // newlines are trimmed and replaced by exactly one.
        out.append("\n")
          .append(block(note).trimEnd('\n'))
          .append("\n")
      }
    }
    return out.toString()
  }
}
