package com.bradania.family

import java.util.Locale
import org.json.JSONObject

/**
 * What the Check edition did with one manuscript's citations (a file of its `trails/` folder):
 * per cited paper, how many checks ran, the decisions taken and the verdicts found.
 */
data class CheckTrailSummary(val manuscript: Manuscript, val papers: List<Row>) {
    data class Manuscript(val id: String?, val name: String)

    data class Decisions(val accepted: Int, val rejected: Int, val pending: Int)

    data class Verdicts(val notFound: Int)

    /** One cited paper, named by reference, DOI or both. */
    data class Row(
        val ref: PaperRef?,
        val doi: String?,
        val checks: Int,
        val decisions: Decisions,
        val verdicts: Verdicts,
    )

    /** The rows about the paper [ref] (or, failing a reference, with the DOI [doi]). */
    fun rows(ref: PaperRef, doi: String?): List<Row> {
        val wanted = doi?.let(::normalizedDOI)
        return papers.filter { row ->
            row.ref == ref || (row.ref == null && wanted != null && row.doi?.let(::normalizedDOI) == wanted)
        }
    }

    companion object {
        /** The DOI without resolver prefix or `doi:` label, lower-cased; null when it isn't one. */
        fun normalizedDOI(raw: String): String? {
            val doi = raw.trim()
                .replace(Regex("^(https?://)?(dx\\.)?doi\\.org/", RegexOption.IGNORE_CASE), "")
                .replace(Regex("^doi:\\s*", RegexOption.IGNORE_CASE), "")
                .lowercase(Locale.ROOT)
            return doi.takeIf { it.startsWith("10.") && it.contains('/') }
        }

        fun decode(text: String): CheckTrailSummary {
            val o = JSONObject(text)
            val m = o.optJSONObject("manuscript") ?: JSONObject()
            return CheckTrailSummary(
                manuscript = Manuscript(m.optText("id"), m.optString("name")),
                papers = o.objects("papers") { p ->
                    val d = p.optJSONObject("decisions") ?: JSONObject()
                    val v = p.optJSONObject("verdicts") ?: JSONObject()
                    Row(
                        PaperRef.fromJson(p.optJSONObject("ref")), p.optText("doi"), p.optInt("checks"),
                        Decisions(d.optInt("accepted"), d.optInt("rejected"), d.optInt("pending")),
                        Verdicts(v.optInt("notFound")),
                    )
                },
            )
        }
    }
}
