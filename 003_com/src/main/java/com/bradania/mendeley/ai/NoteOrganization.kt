package com.bradania.mendeley.ai

/**
 * The full result a session holds while Organize mode is active: the model's
 * groups plus every own note that landed in none of them. [modelID] names the
 * model that produced it.
 */
data class NoteOrganization(
    val groups: List<NoteGroup>,
    val unplaced: List<OwnNote>,
    val modelID: String,
) {
    /** The full own-note count: notes placed in some group plus unplaced ones. */
    val noteCount: Int get() = groups.sumOf { it.notes.size } + unplaced.size
}
