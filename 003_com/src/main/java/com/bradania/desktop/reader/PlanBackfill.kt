package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnchorBackfill
import com.bradania.mendeley.annotations.AnchorSubject

/**
 * The [AnchorBackfill] plan for [subjects] over the structure's index.
 */
internal fun planBackfill(subjects: List<AnchorSubject>, structure: PaperAnchoring.Structure, sha1: String) =
    com.bradania.mendeley.annotations.AnchorBackfill.plan(subjects, structure.index, sha1)
