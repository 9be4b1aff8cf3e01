package com.bradania.mendeley.family.check

import com.bradania.family.CheckLayout
import com.bradania.family.CheckTrailSummary
import com.bradania.family.PaperRef

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Looks up [CheckTextPaper]s by [PaperRef] or by normalized DOI.
 */
class CheckTextLibraryIndex(
    /** The edition indexed here; papers of other editions are skipped. */
    val edition: String,
    papers: List<CheckTextPaper>,
) {
    private val byRef = LinkedHashMap<PaperRef, CheckTextPaper>()
    private val byDoi = HashMap<String, CheckTextPaper>()

    init {
        for (paper in papers) {
            // Papers of another edition are never indexed, so neither lookup returns them.
            if (paper.ref.edition != edition) continue
            // On a repeated ref the first paper, in scope order, is kept.
            byRef.putIfAbsent(paper.ref, paper)
            paper.doi?.let { raw ->
                val key = CheckTrailSummary.normalizedDOI(raw) ?: return@let
                // First writer wins, but a paper with a file id replaces one
                // without.
                val current = byDoi[key]
                if (current == null || (current.fileId == null && paper.fileId != null)) {
                    byDoi[key] = paper
                }
            }
        }
    }

    fun paper(ref: PaperRef): CheckTextPaper? = byRef[ref]

    /**
     * The query is normalized the same way as the stored keys, so formatting differences still
     * match.
     */
    fun paper(doi: String): CheckTextPaper? =
        CheckTrailSummary.normalizedDOI(doi)?.let(byDoi::get)

    /**
     * Rebuilt on each read, one text file name per indexed ref.
     */
    val textFiles: Set<String>
        get() = byRef.keys.mapTo(HashSet(), CheckLayout::paperText)
}
