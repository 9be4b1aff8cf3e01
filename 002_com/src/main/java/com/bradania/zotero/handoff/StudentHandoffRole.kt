package com.bradania.zotero.handoff

/**
 * Role tag helpers for handoff papers.
 */
object StudentHandoffRole {
    /** Tag prefix that marks a role field. */
    const val PREFIX = "bradania.role."

    /** First tag of the form `PREFIX<field>` whose field is a known guide note field, or null. */
    fun field(tags: List<String>?): String? = tags.orEmpty().firstNotNullOfOrNull { tag ->
        if (!tag.startsWith(PREFIX)) return@firstNotNullOfOrNull null
        // A prefixed tag with an unknown field is skipped and the search continues, so a later
        // valid tag can still win.
        tag.removePrefix(PREFIX).takeIf { it in StudentHandoffGuideNote.FIELDS }
    }

    /** Prefix role text without destroying student-authored context when re-importing a handoff. */
    fun comment(comment: String?, roleName: String): String {
        // Whitespace-only comments count as empty and become just the role name.
        val written = comment?.trim().orEmpty()
        return when {
            written.isEmpty() -> roleName
            // Already-prefixed text is kept as is, so repeated imports never stack the role name
            // twice.
            written == roleName || written.startsWith("$roleName\n") -> written
            else -> "$roleName\n$written"
        }
    }
}
