/*
 * Draws the small citation and verification badges shown next to a paper, and maps an open paper
 * to its LaTeX catalogue key. LaTeXCitedBadge and CheckTrailBadgeLine each look up their own state
 * and draw nothing when that state has nothing for the paper. ManuscriptMarks repeats the same
 * lookups first, so it can skip its container entirely and decide the gap between the two badges.
 * The check-trail lookup always takes DesktopLaTeXFamily.edition along with library, id and the
 * optional doi. The badge texts come from checkTrailWords, which builds a new set of localized
 * string lambdas on each read.
 */
package com.bradania.desktop.family

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.family.check.CheckTrailBadge
import com.bradania.mendeley.family.check.CheckTrailState
import com.bradania.mendeley.family.latex.LaTeXCatalogue
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror

/**
 * „Hivatkozva: XY" pirula — csak akkor látszik, ha a cikkre van hivatkozás;
 * ikon és szöveg az elsődleges színnel.
 */
@Composable
fun LaTeXCitedBadge(
    library: String,
    id: String,
    modifier: Modifier = Modifier,
) {
    // A missing badge ends the composable here with nothing emitted, so callers can place it
    // unconditionally.
    val badge = LaTeXFamilyState.badge(library, id) ?: return
    // With others at zero, only the single-citation string is used; with others at 2, the plural
    // string gets the name and "2".
    val title = if (badge.others == 0) {
        Strings.get("latex.cited_one", badge.name)
    } else {
        Strings.get("latex.cited_more", badge.name, badge.others.toString())
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.EditNote,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * A hivatkozás- és az ellenőrzés-jelvény együtt; ha egyik sincs, semmit sem
 * rajzol. `stacked` esetén egymás alatt, különben egy sorban.
 */
@Composable
fun ManuscriptMarks(
    library: String,
    id: String,
    modifier: Modifier = Modifier,
    doi: String? = null,
    stacked: Boolean = true,
) {
    // These lookups match the ones the child badges make, so the Column or Row is emitted only
    // when at least one badge will actually draw.
    val cited = LaTeXFamilyState.badge(library, id) != null
    val checked = CheckTrailState.marks(DesktopLaTeXFamily.edition, library, id, doi).isNotEmpty()
    // With neither mark present, no container is emitted, so the modifier's padding or size takes
    // no space.
    if (!cited && !checked) return
    if (stacked) {
        Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
            LaTeXCitedBadge(library, id)
            CheckTrailBadgeLine(library, id, doi = doi)
        }
    } else {
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            LaTeXCitedBadge(library, id)
            // The start gap applies only when the citation badge drew before it; a lone check
            // badge stays flush. The stacked layout needs no gap.
            CheckTrailBadgeLine(
                library,
                id,
                doi = doi,
                modifier = Modifier.padding(start = if (cited) 8.dp else 0.dp),
            )
        }
    }
}

/** Az ellenőrzés-jelvény színe. */
private val CHECK_TINT = Color(0xFF00838F)

/**
 * Az ellenőrzési nyom jelvénysora; a képernyőolvasó a címet és a teljes
 * részletezést hallja.
 */
@Composable
fun CheckTrailBadgeLine(
    library: String,
    id: String,
    modifier: Modifier = Modifier,
    doi: String? = null,
) {
    // The doi is passed through, so a paper can pick up marks keyed by its DOI as well as by
    // library and id.
    val marks = CheckTrailState.marks(DesktopLaTeXFamily.edition, library, id, doi)
    if (marks.isEmpty()) return
    // Non-empty marks can still yield no title, and then nothing is drawn.
    val title = CheckTrailBadge.title(marks, checkTrailWords) ?: return
    // The spoken text is the visible title, a period, then the full detail, so a screen reader
    // gets more than the truncated label shows.
    val spoken = title + ". " + CheckTrailBadge.spoken(marks, checkTrailWords)
    // Merging descendants with an explicit description makes the row read as one item; the icon's
    // null description keeps it from being announced separately.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Verified,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = CHECK_TINT,
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = CHECK_TINT,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** A jelvény szövegei a lokalizált sztringekből. */
val checkTrailWords: CheckTrailBadge.Words
    get() = CheckTrailBadge.Words(
        confirmed = { Strings.get("check.trail.badge.confirmed", it) },
        partial = { a, n, name -> Strings.get("check.trail.badge.partial", a, n, name) },
        more = { first, others -> Strings.get("check.trail.badge.more", first, others) },
        cited = { Strings.get("check.trail.detail.cited", it) },
        accepted = { Strings.get("check.trail.detail.confirmed", it) },
        rejected = { Strings.get("check.trail.detail.rejected", it) },
        notFound = { Strings.get("check.trail.detail.notFound", it) },
        pending = { Strings.get("check.trail.detail.pending", it) },
    )

/**
 * Az OpenPaper → LaTeX-katalóguskulcs; lokális vagy dokumentum-azonosító
 * nélküli papírnak nincs.
 */
fun latexPaperOf(paper: OpenPaper): LaTeXCatalogue.PaperKey? =
    if (paper.isLocal || paper.documentId.isEmpty()) {
        // Local papers and papers with an empty document id have no catalogue entry, so latexKeyOf
        // also returns null for them.
        null
    } else {
        // The key pairs the library key derived from the paper's group id with its document id,
        // the same pair LaTeXFamilyState.keys is indexed by.
        LaTeXCatalogue.PaperKey(MendeleyAnnotationMirror.libraryKey(paper.groupId), paper.documentId)
    }

/** A bibtex-kulcs, ha ez a papír a katalógusban van. */
fun latexKeyOf(paper: OpenPaper): String? = latexPaperOf(paper)?.let { LaTeXFamilyState.keys[it] }
