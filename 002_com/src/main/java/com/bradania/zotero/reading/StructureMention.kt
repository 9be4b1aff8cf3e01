package com.bradania.zotero.reading

import java.util.Locale
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Structure-database identifiers spotted in the reflowable text, so a user can open a structure
 * straight from the paper.
 *
 * Every rule anchors on a marker word or an unambiguous identifier shape before it will match.
 * It runs over plain text.
 */
data class StructureMention(
    val kind: Kind,
    val id: String,
    val blockId: String,
    val page: Int,
    val isCaption: Boolean,
) {
    enum class Kind(val wire: String, val label: String) {
        PDB("pdb", "PDB"),
        ALPHAFOLD("alphafold", "AlphaFold"),
        EMDB("emdb", "EMDB");

        companion object {
            fun of(wire: String): Kind? = entries.firstOrNull { it.wire == wire }
        }
    }

    data class Hit(val kind: Kind, val id: String)

    /** A document block's fields needed for detection. */
    data class Block(
        val id: String,
        val kind: String,
        val text: String,
        val page: Int,
        val readingOrder: Int = Int.MAX_VALUE,
    )

    companion object {
        /** PDB entry code: a nonzero digit followed by three alphanumerics. */
        private const val PDBID = "[1-9][A-Za-z0-9]{3}"

        /** UniProt accession, in its six- or ten-character formats. */
        private const val ACC = "(?:[OPQ][0-9][A-Z0-9]{3}[0-9]|[A-NR-Z][0-9](?:[A-Z][A-Z0-9]{2}[0-9]){1,2})"

        /** Separator between IDs inside a marked run. */
        private const val SEP = "\\s*(?:,|;|/|and|&|or)\\s*"

        // Filler words allowed between a marker and its identifiers.
        private const val WORDS_PDB =
            "IDs?|codes?|entry|entries|accessions?|structures?|no\\.|numbers?|under|with|the|of"
        private const val WORDS_UNI = "IDs?|accessions?|numbers?|codes?|entry|entries|under|with|the|of"
        private const val WORDS_AF =
            "IDs?|models?|entry|entries|predictions?|structures?|of|the"

        /** Case-insensitive marker [head], then optional parentheses, any number of filler [words],
         *  and an optional `:` or `#`. */
        private fun context(head: String, words: String): String =
            "(?i:\\b$head\\b(?:\\s*\\()?(?:\\s*(?:$words))*(?:\\s*\\()?\\s*[:#]?\\s*)"

        /** e.g. `"PDB ID 1KXW"` → 1KXW; a list after one marker yields every ID:
         *  `"PDB IDs 1CPV, 6Y5A"` → both. */
        private val PDB_RUN = Regex(
            "${context("(?:PDB|Protein Data Bank)", WORDS_PDB)}" +
            "($PDBID(?:$SEP$PDBID)*)(?![A-Za-z0-9])",
        )

        /** Extended PDB IDs (`pdb_00001abc`) need no marker. */
        private val PDB_EXTENDED = Regex("(?i:\\bpdb_0000)($PDBID)\\b")

        /**
         * Same shape as context(), written out to allow the optional "/ Swiss-Prot" suffix after
         * the marker.
         */
        private val UNIPROT = Regex("(?i:\\bUniProt(?:KB)?\\b(?:\\s*/\\s*Swiss-Prot)?(?:\\s*\\()?(?:\\s*(?:$WORDS_UNI))*(?:\\s*\\()?\\s*[:#]?\\s*)($ACC(?:$SEP$ACC)*)(?![A-Za-z0-9])")

        /** `AlphaFold ID Q9P2N5`: a single accession, optionally written as `AF-Q9P2N5-F1`. */
        private val ALPHAFOLD = Regex("(?i:\\bAlphaFold(?:\\s*DB)?\\b(?:\\s*\\()?(?:\\s*(?:$WORDS_AF))*(?:\\s*\\()?\\s*[:#]?\\s*(?:AF-)?)($ACC)(?:-F\\d+)?(?![A-Za-z0-9])")

        /** A full AlphaFold DB identifier needs no marker (`AF-P69905-F1`). */
        private val ALPHAFOLD_FRAGMENT = Regex("\\bAF-($ACC)-F\\d+\\b")

        /** `EMD-1234` or `EMDB-12345`, reported in the `EMD-` form. */
        private val EMDB = Regex("\\bEMDB?-(\\d{4,5})\\b")

        /**
         * Precompiled so ids() can reuse one matcher per call and anchor each step with region and
         * lookingAt.
         */
        private val SEPARATOR = Pattern.compile(SEP)
        private val PDB_ID = Pattern.compile(PDBID)
        private val ACCESSION = Pattern.compile(ACC)

        // Extraction artifacts dropped before matching so joined IDs stay contiguous.
        private const val COMBINING_GRAPHEME_JOINER = '\u034F'
        private const val SOFT_HYPHEN = '\u00AD'
        private const val KIND_CAPTION = "caption"

        /**
         * Detect identifier [Hit]s in one block's text, e.g. `"Fig. 2: crystal structure (PDB 7QHO)"`.
         */
        fun detect(text: String): List<Hit> {
            // Early exit; the regexes would find nothing anyway.
            if (text.isEmpty()) return emptyList()
            // U+034F and U+00AD are dropped before matching so joined IDs stay contiguous;
            // line breaks become spaces.
            val t = text.filterNot { it == COMBINING_GRAPHEME_JOINER || it == SOFT_HYPHEN }
                .replace('\n', ' ')
            val out = ArrayList<Triple<Int, Kind, String>>()
            fun add(at: Int, kind: Kind, id: String) { out.add(Triple(at, kind, id)) }

            for (m in PDB_RUN.findAll(t)) {
                val list = m.groups[1] ?: continue
                // The run regex only checks shape loosely at its end, so IDs are re-walked one by
                // one; the walk stops at the first gap so trailing prose never yields IDs.
                for ((at, id) in ids(t, list.range.first, list.range.last + 1, PDB_ID)) {
                    // PDBID allows four digits, so a year or count after a marker would otherwise
                    // match; an all-digit code is skipped but later IDs in the run still count.
                    if (id.all { it.isDigit() }) continue // never mint "1234" as an ID
                    add(at, Kind.PDB, id.uppercase(Locale.ROOT))
                }
            }
            for (m in PDB_EXTENDED.findAll(t)) {
                val id = m.groups[1] ?: continue
                add(id.range.first, Kind.PDB, id.value.uppercase(Locale.ROOT))
            }

            // UniProt accessions resolve to AlphaFold models.
            for (m in UNIPROT.findAll(t)) {
                val list = m.groups[1] ?: continue
                for ((at, id) in ids(t, list.range.first, list.range.last + 1, ACCESSION)) {
                    // Accessions found after a UniProt marker are reported as ALPHAFOLD, the model
                    // they open.
                    add(at, Kind.ALPHAFOLD, id)
                }
            }
            for (m in ALPHAFOLD.findAll(t)) {
                val id = m.groups[1] ?: continue
                add(id.range.first, Kind.ALPHAFOLD, id.value)
            }
            for (m in ALPHAFOLD_FRAGMENT.findAll(t)) {
                val id = m.groups[1] ?: continue
                add(id.range.first, Kind.ALPHAFOLD, id.value)
            }
            for (m in EMDB.findAll(t)) {
                val digits = m.groups[1] ?: continue
                // Position is the whole match, and "EMDB-12345" is reported as "EMD-12345".
                add(m.range.first, Kind.EMDB, "EMD-${digits.value}")
            }

            // Order by position, then dedupe by (kind, id), first occurrence wins.
            out.sortWith(compareBy({ it.first }, { it.second.wire }, { it.third }))
            val seen = HashSet<Pair<Kind, String>>()
            val deduped = ArrayList<Hit>()
            for ((_, kind, id) in out) {
                // The same ID seen by two rules, such as UNIPROT and ALPHAFOLD on one accession,
                // is kept only at its earliest position.
                if (seen.add(kind to id)) deduped.add(Hit(kind, id))
            }
            return deduped
        }

        /** Collect identifiers chained by separators in `start until end`, stopping at the first
         *  position that is neither an identifier nor a separator. */
        private fun ids(text: String, start: Int, end: Int, id: Pattern): List<Pair<Int, String>> {
            val out = ArrayList<Pair<Int, String>>()
            val idM = id.matcher(text)
            val sepM = SEPARATOR.matcher(text)
            var cursor = start
            while (cursor < end) {
                idM.region(cursor, end)
                // lookingAt anchors at cursor, so text between IDs that is not a separator ends
                // the run instead of being skipped.
                if (!idM.lookingAt()) break
                out.add(idM.start() to idM.group())
                cursor = idM.end()
                // Stops before trying a separator past the run end; the region would be empty
                // anyway.
                if (cursor >= end) break
                sepM.region(cursor, end)
                if (!sepM.lookingAt()) break
                cursor = sepM.end()
            }
            return out
        }

        /** Detect mentions across all blocks in reading order, dropping repeats of the
         *  same (kind, id) after the first. */
        fun mentions(blocks: List<Block>): List<StructureMention> {
            val seen = HashSet<Pair<Kind, String>>()
            val out = ArrayList<StructureMention>()
            // sortedBy is stable, so blocks without readingOrder (Int.MAX_VALUE) keep document
            // order after the ordered ones.
            for (block in blocks.sortedBy { it.readingOrder }) {
                // Whitespace-only text was trimmed to empty in blocksOf, so such blocks are
                // skipped here.
                if (block.text.isEmpty()) continue
                for (hit in detect(block.text)) {
                    // Dedupe spans all blocks: an ID in a caption and again in body text keeps
                    // only whichever comes first in reading order.
                    if (seen.add(hit.kind to hit.id)) {
                        out.add(
                            StructureMention(
                                kind = hit.kind,
                                id = hit.id,
                                blockId = block.id,
                                page = block.page,
                                isCaption = block.kind == KIND_CAPTION,
                            ),
                        )
                    }
                }
            }
            return out
        }

        /** Parse the AST JSON and detect [mentions]. */
        fun mentions(astJson: String): List<StructureMention> = mentions(blocksOf(astJson))

        /** Extract the `blocks` list from the AST JSON, in document order. */
        fun blocksOf(astJson: String): List<Block> {
            val arr = JSONObject(astJson).optJSONArray("blocks") ?: return emptyList()
            val out = ArrayList<Block>(arr.length())
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val id = b.optString("id")
                val kind = b.optString("kind")
                // A JSON null text would otherwise come back from optString as the string "null"
                // and be scanned.
                val text = if (b.isNull("text")) "" else b.optString("text").trim()
                val quads = b.optJSONArray("quads")
                // Page comes from the first quad only; a first quad without "page" gives 1, while
                // no quads at all gives 0.
                val quadPage = quads?.optJSONObject(0)?.optInt("page", 1) ?: 0
                // A missing readingOrder sorts the block after every ordered block.
                out.add(Block(id, kind, text, quadPage, b.optInt("readingOrder", Int.MAX_VALUE)))
            }
            return out
        }
    }
}
