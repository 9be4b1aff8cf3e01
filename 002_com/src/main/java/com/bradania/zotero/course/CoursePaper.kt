package com.bradania.zotero.course

/**
 * One curated paper, described by its [meta].
 *
 * The id is the meta's id.
 */
data class CoursePaper(
    val meta: CoursePaperMeta,
) {
    /**
     * Derived, so it can never disagree with meta.id.
     */
    val id: String get() = meta.id
}
