@file:JvmName("CitationStylePreferenceKt")

package com.bradania.desktop.cite

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.cite.styles.CiteRecord
import com.bradania.mendeley.cite.styles.CiteRequest

/** This paper's bibliographic record in the pure formatter's shape. */
internal fun BibRecord.citeRecord(): CiteRecord = CiteRecord(
    title = title,
    authors = authors.map { CiteRecord.Author(it.family, it.given) },
    year = year,
    month = month,
    type = type,
    source = source,
    volume = volume,
    issue = issue,
    pages = pages,
    publisher = publisher,
    city = city,
    institution = institution,
    edition = edition,
    series = series,
    editors = editors.map { CiteRecord.Author(it.family, it.given) },
    doi = doi,
    arxiv = arxiv,
    isbn = isbn,
    url = url,
    local = local,
)

/**
 * The inputs for citing a tab: the document id (null when the paper can't be
 * cited) and group, plus the assembled record and its local key.
 */
internal fun OpenPaper.citeRequest(): CiteRequest {
    // The record is built once and reused for both the formatter record and the local key, so the
    // two cannot disagree.
    val record = BibRecord.of(this)
    return CiteRequest(
        id = if (CopyWithCitation.canCite(this)) documentId else null,
        groupId = groupId,
        record = record.citeRecord(),
        localKey = CitationKeys.keyFor(record),
    )
}

/**
 * The inputs for citing a tab, reusing the caller's already-assembled [record]
 * and [localKey] rather than re-reading the tab's bibliographic state.
 */
internal fun OpenPaper.citeRequest(record: BibRecord, localKey: String): CiteRequest = CiteRequest(
    id = if (CopyWithCitation.canCite(this)) documentId else null,
    groupId = groupId,
    record = record.citeRecord(),
    localKey = localKey,
)
