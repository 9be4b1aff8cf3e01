package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnchorBackfill
import com.bradania.zotero.annotations.AnchorSubject

/**
 * The [AnchorBackfill] plan for [subjects] over the structure's index.
 */
internal fun planBackfill(subjects: List<AnchorSubject>, structure: PaperAnchoring.Structure, sha1: String) =
    AnchorBackfill.plan(
        subjects.map { com.bradania.mendeley.annotations.AnchorSubject(it.id, it.kind, it.positions, it.anchor, it.text) },
        structure.index,
        sha1,
    )
