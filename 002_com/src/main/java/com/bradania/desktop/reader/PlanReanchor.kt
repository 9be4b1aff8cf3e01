package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.ReanchorPlan
import com.bradania.zotero.annotations.AnchorReanchoring
import com.bradania.zotero.annotations.AnchorSubject
import com.bradania.zotero.pdf.OpenPdfDocument

/**
 * The re-anchor plan for [subjects] against the structure's document, measuring text
 * geometry on [pdf].
 */
internal suspend fun planReanchor(
    subjects: List<AnchorSubject>,
    structure: PaperAnchoring.Structure,
    sha1: String,
    pdf: OpenPdfDocument,
): ReanchorPlan =
    AnchorReanchoring.plan(subjects, structure.document, sha1, PdfSelectionRects(pdf))
