package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnchorSubject
import com.bradania.mendeley.annotations.ReanchorPlan
import com.bradania.mendeley.pdf.OpenPdfDocument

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
    com.bradania.mendeley.annotations.AnchorReanchoring.plan(
        subjects, structure.document, sha1, PdfSelectionRects(pdf),
    )
