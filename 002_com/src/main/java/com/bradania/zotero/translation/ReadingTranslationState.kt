package com.bradania.zotero.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.translation.TranslationShareAdoption
import com.bradania.mendeley.translation.TranslationShareFile

/**
 * The screen's translations: one per readable unit, not per block — paragraphs stay paragraphs
 * and share one line of translation. The units themselves come from [ReadingTranslationUnits].
 */
class ReadingTranslationState {
    private val translations = mutableStateMapOf<String, String>()
    /** The source each translation was made FROM, so an edited paragraph loses its stale text. */
    private val sources = mutableStateMapOf<String, String>()
    /** Who made each translation, keyed by unit id. */
    private val origins = mutableStateMapOf<String, TranslationShareAdoption.Origin>()
    /** Why a translation stopped early, keyed by unit id with the reason as the value. */
    private val stops = mutableStateMapOf<String, String>()
    /** Translations made by the system, keyed by unit id — the ones a share never offers.
     *  Always dropped together with the translation itself. */
    private val systemMade = mutableStateMapOf<String, Boolean>()
    /** Failed runs, keyed by unit id, with the source they failed for. */
    private val failures = mutableStateMapOf<String, Failure>()

    /**
     * A failed run: the source text it was for, whether it was a refusal, and the context
     * it was made under.
     */
    data class Failure(
        val source: String,
        val refused: Boolean,
        /** The context the refusal was made under, if one was recorded. */
        val context: String?,
    )

    // Unit id per block id; only a unit's LAST block is keyed.
    private var rowsAtTail by mutableStateOf<Map<String, String>>(emptyMap())
    var units by mutableStateOf<List<ReadingTranslationUnit>>(emptyList())
        private set
    /** Unit ids with a run in flight. */
    private val running = mutableStateMapOf<String, Boolean>()

    var enabled by mutableStateOf(false)

    /** Re-derive units from the page's blocks and drop whatever no longer matches them. */
    fun setBlocks(items: List<TranslationSourceBlock>) {
        val fresh = ReadingTranslationUnits.units(items)
        units = fresh
        rowsAtTail = fresh.mapNotNull { unit ->
            unit.blockIDs.lastOrNull()?.let { it to unit.id }
        }.toMap()
        // Drop any unit whose text changed under it (edited, paragraphs re-merged).
        val byID = fresh.associateBy { it.id }
        // Copied to a list first because forget removes keys from translations during the loop.
        translations.keys.toList().forEach { k ->
            val unit = byID[k]
            // forget clears the translation with its source, origin, stop and system flag, but not
            // the failure; failures are pruned just below against their own source.
            if (unit == null || sources[k] != unit.text) forget(k)
        }
        // A failure whose source is gone will never retry and must not read as outstanding.
        failures.toMap().forEach { (id, failure) ->
            if (byID[id]?.text != failure.source) failures.remove(id)
        }
        // A run for a unit that is gone from the page will never land.
        running.keys.retainAll(byID.keys)
    }

    /** The row to render under `blockId` — null on every block but a unit's tail. A failure
     *  with no translation is a row too, so a failed translation is not the same thing as
     *  one that was never asked for. */
    fun rowUnder(blockId: String): Row? {
        val unitID = rowsAtTail[blockId] ?: return null
        val text = translations[unitID]
        val busy = running[unitID] == true
        if (text == null && !busy) {
            // A failed unit gets a row with null text and busy false; a unit with neither a
            // translation, a run nor a failure gets no row at all.
            return if (failures.containsKey(unitID)) Row(unitID, null, false, failed = true) else null
        }
        // A unit being re-run keeps showing its old text with busy set, so rows do not blank out
        // during a retry.
        return Row(unitID, text, busy)
    }

    /** The unit whose last block is `blockId`, or null. */
    fun unitFor(blockId: String): ReadingTranslationUnit? {
        val id = rowsAtTail[blockId] ?: return null
        return units.firstOrNull { unit -> unit.id == id }
    }

    /** Index range of the units overlapping a set of block ids. */
    fun visibleUnits(blockIds: Collection<String>): IntRange {
        if (blockIds.isEmpty() || units.isEmpty()) return IntRange.EMPTY
        val ids = blockIds.toHashSet()
        var first = -1
        var last = -1
        units.forEachIndexed { i, unit ->
            if (unit.blockIDs.any { it in ids }) {
                if (first < 0) first = i
                last = i
            }
        }
        // The range spans from the first to the last overlapping unit, so units between them count
        // as visible even if none of their blocks are in the set.
        return if (first < 0) IntRange.EMPTY else first..last
    }

    /**
     * No liveness check here; a run begun on stale text is dropped later by put or failed.
     */
    fun begin(unit: ReadingTranslationUnit) { running[unit.id] = true }

    /** Whether the unit, with this exact text, is still on the page, so a stale arrival
     *  cannot write for a paragraph that has moved on. */
    private fun isLive(unit: ReadingTranslationUnit): Boolean =
        units.any { it.id == unit.id && it.text == unit.text }

    private fun settle(
        unit: ReadingTranslationUnit,
        text: String,
        origin: TranslationShareAdoption.Origin?,
        stoppedBy: String?,
        systemMade: Boolean = false,
    ) {
        // The source is recorded alongside the text so setBlocks can tell when the unit's text has
        // changed under it.
        translations[unit.id] = text
        sources[unit.id] = unit.text
        if (origin != null) origins[unit.id] = origin else origins.remove(unit.id)
        if (stoppedBy != null) stops[unit.id] = stoppedBy else stops.remove(unit.id)
        // The flag is cleared whenever a settle does not set it, so a later non-system translation
        // never inherits the earlier mark.
        if (systemMade) this.systemMade[unit.id] = true else this.systemMade.remove(unit.id)
        // A translation supersedes any failure, keeping isFailed and a translation mutually
        // exclusive.
        failures.remove(unit.id)
    }

    /** Drop a unit's translation together with its source, origin, stop reason and
     *  whether it was made by the system. */
    private fun forget(unitID: String) {
        translations.remove(unitID)
        sources.remove(unitID)
        origins.remove(unitID)
        stops.remove(unitID)
        systemMade.remove(unitID)
    }

    /**
     * A translation arrives for a unit. `stoppedBy` is the reason the run stopped early, if
     * it did; `systemMade` marks a translation a share must not offer. It is only stored
     * while the unit is still live; the run ends either way.
     */
    fun put(
        unit: ReadingTranslationUnit,
        text: String,
        stoppedBy: String? = null,
        origin: TranslationShareAdoption.Origin? = null,
        systemMade: Boolean = false,
    ) {
        // A stale arrival is dropped, but the run still ends so the unit does not stay busy.
        if (isLive(unit)) settle(unit, text, origin, stoppedBy, systemMade)
        running.remove(unit.id)
    }

    /** Whether this unit's translation was made by the system — the one thing that means a
     *  share must not carry it. */
    fun isSystemMade(unit: ReadingTranslationUnit): Boolean =
        systemMade[unit.id] == true

    /** The run has ended without a translation and without a failure. */
    fun abandon(unit: ReadingTranslationUnit) {
        running.remove(unit.id)
    }

    /**
     * A run that came back without a translation. A unit that already has one is not marked
     * failed, and neither is one that is no longer live.
     */
    fun failed(
        unit: ReadingTranslationUnit,
        refused: Boolean = false,
        context: String? = null,
    ) {
        running.remove(unit.id)
        // A failed retry must not hide a translation already shown, and a failure for text no
        // longer on the page would never be cleared by a matching source.
        if (!translations.containsKey(unit.id) && isLive(unit)) {
            failures[unit.id] = Failure(unit.text, refused, context)
        }
    }

    /**
     * True even when the unit's text has since changed, unlike isSettled, which checks a failure's
     * source against the current text.
     */
    fun has(unit: ReadingTranslationUnit): Boolean = unit.id in translations

    /** Whether we owe this unit nothing more: it has a translation, or a failure for its
     *  current text. */
    fun isSettled(unit: ReadingTranslationUnit): Boolean =
        unit.id in translations || failures[unit.id]?.source == unit.text

    /** Whether this unit failed for its current text. */
    fun isFailed(unit: ReadingTranslationUnit): Boolean =
        failures[unit.id]?.source == unit.text

    /**
     * Drop every refusal that was made under a context other than [context], and report how
     * many. A refusal with no recorded context is kept.
     */
    fun takeUpRefusalsNotMadeUnder(context: String): Int {
        var taken = 0
        // Iterates a copy so entries can be removed from failures during the loop.
        failures.toMap().forEach { (unitID, failure) ->
            val stale = failure.refused &&
                failure.context != null &&
                failure.context != context
            // Refusals with no recorded context and non-refusal failures are always kept.
            if (!stale) return@forEach
            failures.remove(unitID)
            taken += 1
        }
        return taken
    }

    /**
     * Restore persisted translations. Each carries the hash of the source it was made from;
     * restoring one across an edit would label the wrong text, so only those whose hash
     * matches the unit's current text come back.
     *
     * Refusals come back the same way, with the context they were made under.
     */
    fun restore(
        texts: Map<String, String>,
        sourceHashes: Map<String, String>,
        sourceOf: (String) -> String,
        entryOrigins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        entryStops: Map<String, String> = emptyMap(),
        refusals: Map<String, String> = emptyMap(),
        refusalContexts: Map<String, String> = emptyMap(),
        systemMade: Boolean = false,
    ) {
        val byId = units.associateBy { it.id }
        texts.forEach { (unitID, text) ->
            val unit = byId[unitID] ?: return@forEach
            // Restore never overwrites a translation already present, and an empty stored text is
            // treated as nothing to restore.
            if (unitID in translations || text.isEmpty()) return@forEach
            // For example, a hash stored for "Hello." does not match sourceOf("Hello!"), so that
            // entry stays untranslated.
            if (sourceHashes[unitID] != sourceOf(unit.text)) return@forEach   // edited since — leave untranslated
            // The same systemMade value applies to every restored entry.
            settle(unit, text, entryOrigins[unitID], entryStops[unitID], systemMade)
        }
        // A refusal is only believable for the source it refused: restoring it across an edit
        // would put a failure under text that was never asked about.
        refusals.forEach { (unitID, hash) ->
            val unit = byId[unitID] ?: return@forEach
            // A unit that already has a translation cannot also carry a restored refusal.
            if (unitID in translations) return@forEach
            if (hash != sourceOf(unit.text)) return@forEach
            failures[unitID] = Failure(unit.text, refused = true, context = refusalContexts[unitID])
        }
    }

    /** What to persist: translations with their sources, origins, stops and system flags,
     *  plus the refusals of units that have no translation. A refusal's context is only
     *  written when it has one. */
    fun snapshotForStore(): Stored {
        val keptTexts = translations.toMap()
        // Only refusals are persisted; plain failures are not written and will be retried after a
        // reload.
        val kept = failures.toMap().filter { (id, failure) -> failure.refused && !keptTexts.containsKey(id) }
        return Stored(
            texts = keptTexts,
            sources = sources.filterKeys { it in keptTexts },
            origins = origins.filterKeys { it in keptTexts },
            stops = stops.filterKeys { it in keptTexts },
            refused = kept.mapValues { it.value.source },
            refusedWith = kept.mapNotNull { (id, f) -> f.context?.let { id to it } }.toMap(),
            systemMade = systemMade.keys.filterTo(HashSet()) { it in keptTexts },
        )
    }

    data class Stored(
        val texts: Map<String, String>,
        val sources: Map<String, String>,
        val origins: Map<String, TranslationShareAdoption.Origin>,
        val stops: Map<String, String>,
        val refused: Map<String, String>,
        val refusedWith: Map<String, String>,
        val systemMade: Set<String> = emptySet(),
    )

    /** What a share is allowed to offer: every translation not made by the system. */
    fun snapshotForShare(): Map<String, String> =
        translations.filterKeys { systemMade[it] != true }

    /** Who made each translation, for a share. */
    fun originsForShare(): Map<String, TranslationShareAdoption.Origin> =
        origins.toMap()

    /** The units with a recorded stop reason that still have a translation. */
    fun cutForShare(): Set<String> = stops.keys.filterTo(HashSet()) { it in translations }

    /**
     * Take up translations offered to us. A unit we already have is left alone unless its
     * translation was made by the system. When [keys] is given, an offer is only taken if
     * its key matches [keyOf] of the unit's current text. Each keeps the origin it was
     * offered with. Returns how many were taken.
     */
    fun adoptShared(
        texts: Map<String, String>,
        entryOrigins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        keys: Map<String, String>? = null,
        keyOf: ((String) -> String)? = null,
    ): Int {
        val byId = units.associateBy { it.id }
        var taken = 0
        texts.forEach { (unitID, text) ->
            val unit = byId[unitID] ?: return@forEach
            // An offer may replace a system-made translation but never one made any other way.
            if (unitID in translations && systemMade[unitID] != true) return@forEach
            // The offer must line up with the text it was made for.
            if (keys != null) {
                // When keys are given, an offer with no key for its unit is skipped.
                val key = keys[unitID] ?: return@forEach
                // If keys are given without keyOf, every offer is rejected.
                if (keyOf == null || keyOf(unit.text) != key) return@forEach
            }
            // An adopted translation is never marked system-made and carries no stop reason, so
            // settle clears any previous ones.
            settle(unit, text, entryOrigins[unitID], stoppedBy = null)
            taken += 1
        }
        return taken
    }

    /**
     * Takes up what a library share [file] offers for these units, each with the origin it was
     * offered with, and hands the share's glossary to [session] for [documentKey]. Nothing is
     * taken when the session has moved to another language than [language] meanwhile.
     */
    fun drawFromShare(
        file: ByteArray,
        session: ReadingTranslationSession,
        language: String,
        documentKey: String,
        keyOf: (String) -> String,
    ) {
        if (session.target.code != language) return
        val entries = TranslationShareAdoption.adoptable(TranslationShareFile.entriesOf(file), units, keyOf)
        adoptShared(
            entries.mapValues { it.value.text },
            entries.mapValues { (_, e) -> TranslationShareAdoption.Origin(e.model, e.pipeline, e.at) },
        )
        session.adoptSharedGlossary(TranslationShareFile.glossaryOf(file), documentKey)
    }

    /**
     * Units and the block-to-unit map are kept, so rows stay anchored and only their contents are
     * emptied.
     */
    fun clear() {
        translations.clear()
        sources.clear()
        origins.clear()
        stops.clear()
        systemMade.clear()
        failures.clear()
        running.clear()
    }

    data class Row(
        val unitID: String,
        val text: String?,
        val busy: Boolean,
        val failed: Boolean = false,
    )
}
