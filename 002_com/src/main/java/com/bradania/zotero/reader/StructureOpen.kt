package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention
import java.util.concurrent.CancellationException

/**
 * The stateless half of structure open. It decides whether a selection deserves
 * the affordance and finds the reference it names; resolving a reference belongs
 * to [StructureLookup]. Keeping those apart lets a cited PDB id open the viewer
 * at once while a bare chemical name consults PubChem, both from the one sheet.
 */
object StructureOpen {
    /** the shortest selection that is offered the affordance. */
    const val MIN_SELECTION = 2

    /** the longest selection that is offered the affordance. */
    const val MAX_SELECTION = 60

    /** a compound name rarely runs longer than this. */
    const val MAX_SELECTION_WORDS = 3

    private val WHITESPACE = Regex("\\s+")

    /**
     * Whether a selection should offer the affordance: a trimmed length within
     * [MIN_SELECTION]..[MAX_SELECTION], a single line, and at most
     * [MAX_SELECTION_WORDS] words.
     */
    fun offersSelection(text: String?): Boolean {
        val trimmed = text?.trim() ?: return false
        val length = trimmed.length
        // Length is measured after trimming, so "  a " counts as 1 and is refused.
        if (length !in MIN_SELECTION..MAX_SELECTION) return false
        // A selection spanning lines is refused outright.
        if (trimmed.any { it == '\n' || it == '\r' }) return false
        // Splitting on whitespace of a trimmed string yields no empty pieces, but the filter keeps
        // the count honest for an empty result.
        val words = trimmed.split(WHITESPACE).count { it.isNotEmpty() }
        return words <= MAX_SELECTION_WORDS
    }

    /**
     * One cited mention -> the viewer to open. An unconfirmed PDB id is first
     * checked with [lookup]; an entry that is known not to exist yields
     * [Outcome.NotFound]. Cancellation from the caller's worker is propagated;
     * when the check itself fails, or there is no lookup, the viewer opens anyway.
     */
    suspend fun mention(
        lookup: StructureLookup?,
        kind: StructureMention.Kind,
        id: String,
        confirmed: Boolean = false,
    ): Outcome {
        if (kind == StructureMention.Kind.PDB && !confirmed && lookup != null) {
            try {
                // Only a null entry counts as proof of absence; a thrown error falls through and
                // the viewer opens.
                if (lookup.entry(id) == null) return Outcome.NotFound
            } catch (e: CancellationException) {
                // Rethrown before the general catch, which would otherwise swallow cancellation
                // and let a cancelled caller open the viewer.
                throw e
            } catch (e: Exception) {
                // the id could not be checked, which does not disprove it
            }
        }
        return Outcome.Open(StructureViewerLink.url(kind, id))
    }

    /**
     * One selection -> the viewer to open, or why not. A reference detected in
     * the selection opens as a [mention]; otherwise the text is resolved as a
     * compound name to a PubChem record.
     */
    suspend fun selection(lookup: StructureLookup?, text: String): Outcome {
        val trimmed = text.trim()
        val reference = StructureMention.detect(trimmed).firstOrNull()
        // Detection wins over the name lookup: the first reference found decides, and it is
        // checked as unconfirmed.
        if (reference != null) return mention(lookup, reference.kind, reference.id)
        // Without a lookup a bare name cannot be resolved, unlike a mention, which still opens.
        if (lookup == null) return Outcome.NotFound
        val cid = try {
            lookup.compound(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // an unreachable service reads exactly like an unmapped name: the
            // honest answer is that there is no structure to show.
            return Outcome.NotFound
        }
        return cid?.let { Outcome.Open(StructureViewerLink.pubchem(it)) } ?: Outcome.NotFound
    }

    sealed interface Outcome {
        data class Open(val url: String) : Outcome
        object NotFound : Outcome
    }
}
