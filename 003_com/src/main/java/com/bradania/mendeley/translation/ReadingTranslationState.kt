/*
 * Keeps the translation state of a reading view in Compose snapshot maps, so any UI that reads it
 * recomposes when it changes. setBlocks rebuilds the units from the source blocks and prunes
 * entries whose unit is gone or whose text changed. begin, put, failed and abandon follow one
 * request from start to end. restore and adoptShared bring in stored or shared translations, and
 * the snapshot methods export them. All recording goes through settle and all dropping through
 * forget, so the per-unit maps stay keyed alike.
 */
package com.bradania.mendeley.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What the reading translators are doing, and the answers they have found.
 *
 * Every translation is kept together with the source text it was made from, and
 * [rowUnder] only answers for a unit whose current text is exactly that source. A failure is
 * held for the source it was made for. [setBlocks] drops every entry whose source no longer
 * exists.
 */
class ReadingTranslationState {

    /**
     * Unit id → translated text. Its keys decide which units hold a translation, and settle and
     * forget write and remove sources, origins, stops and systemMade together with it.
     */
    private val translations = mutableStateMapOf<String, String>()
    /** The source text each translation in ([translations]) was made from. */
    private val sources = mutableStateMapOf<String, String>()
    /** Where each translation came from. */
    private val origins = mutableStateMapOf<String, TranslationShareAdoption.Origin>()
    /** What each translation was stopped by, by unit. */
    private val stops = mutableStateMapOf<String, String>()
    /** Translations made by the system, by unit: the ones a share never offers. Dropped with the translation. */
    private val systemMade = mutableStateMapOf<String, Boolean>()
    /** unit id → the source that failed, whether it was refused, and the context it was refused under. */
    private val failures = mutableStateMapOf<String, Failure>()
    /**
     * Unit id → true while a request is in flight. Entries are only ever removed, never set to
     * false, so readers compare with true.
     */
    private val running = mutableStateMapOf<String, Boolean>()

    /** Block id → the unit id whose translation is shown directly below that block. */
    private var rowAfter: Map<String, String> by mutableStateOf(emptyMap())

    /**
     * Replaced only by setBlocks. isLive, restore and adoptShared look units up here, so before
     * the first setBlocks they find nothing and record nothing.
     */
    var units: List<ReadingTranslationUnit> by mutableStateOf(emptyList())
        private set

    var enabled: Boolean by mutableStateOf(false)

    fun setBlocks(items: List<TranslationSourceBlock>, slides: SlideDeckLines? = null) {
        val next = ReadingTranslationUnits.units(items, slides)
        units = next
        // A unit's row goes under its last block, and a unit with no block ids gets no row. If two
        // units end on the same block, toMap keeps the later unit.
        rowAfter = next.mapNotNull { unit -> unit.blockIDs.lastOrNull()?.let { it to unit.id } }.toMap()

        // Drop translations whose unit is gone or whose source text has changed.
        val current = next.associateBy { it.id }
        // The keys are copied because forget removes entries from the map being walked.
        for (unitID in translations.keys.toList()) {
            val unit = current[unitID]
            // For example, if unit u1 was translated from "Hello" and its text is now "Hello!",
            // everything held for u1 is dropped.
            if (unit == null || sources[unitID] != unit.text) forget(unitID)
        }
        // A failure is kept only while its unit exists and still has the failed text. A missing
        // unit gives null, which never equals the source, so its failure goes.
        for ((unitID, failure) in failures.toMap()) {
            if (current[unitID]?.text != failure.source) failures.remove(unitID)
        }
        // A running unit whose text changed is kept here. When its result arrives, put's isLive
        // check discards it.
        running.keys.retainAll(current.keys)
    }

    fun rowUnder(blockId: String): Row? {
        val unitID = rowAfter[blockId] ?: return null
        val text = translations[unitID]
        val busy = running[unitID] == true
        return when {
            // A running unit gets a row even before any text exists. A held translation that is
            // being redone shows its text with busy set.
            text != null || busy -> Row(unitID = unitID, text = text, busy = busy)
            // A failure shows only when there is neither text nor a running request. The failure's
            // source is not checked here, because setBlocks and failed keep failures current.
            failures[unitID] != null -> Row(unitID = unitID, text = null, busy = false, failed = true)
            else -> null
        }
    }

    fun unitFor(blockId: String): ReadingTranslationUnit? {
        val unitID = rowAfter[blockId] ?: return null
        // This is a linear search over units for each call.
        return units.firstOrNull { it.id == unitID }
    }

    /**
     * Returns the index span from the first to the last unit that touches any given block. For
     * example, if the blocks touch units 1 and 3, the result is 1..3 and includes unit 2 even if
     * it touches none.
     */
    fun visibleUnits(blockIds: Collection<String>): IntRange {
        if (blockIds.isEmpty() || units.isEmpty()) return IntRange.EMPTY
        val ids = blockIds.toHashSet()
        var first = -1
        var last = -1
        units.forEachIndexed { index, unit ->
            if (unit.blockIDs.any(ids::contains)) {
                if (first < 0) first = index
                last = index
            }
        }
        return if (first < 0) IntRange.EMPTY else first..last
    }

    fun begin(unit: ReadingTranslationUnit) {
        // The unit is marked running without checking that it is live.
        running[unit.id] = true
    }

    private fun isLive(unit: ReadingTranslationUnit): Boolean =
        units.any { it.id == unit.id && it.text == unit.text }

    /** A translation made, restored, or adopted — the one way to record one. */
    private fun settle(
        unit: ReadingTranslationUnit,
        text: String,
        origin: TranslationShareAdoption.Origin?,
        stoppedBy: String?,
        systemMade: Boolean = false,
    ) {
        translations[unit.id] = text
        sources[unit.id] = unit.text
        // A null origin removes any earlier one, so a new translation never inherits a stale
        // origin. Stops and systemMade follow the same rule below.
        if (origin != null) origins[unit.id] = origin else origins.remove(unit.id)
        if (stoppedBy != null) stops[unit.id] = stoppedBy else stops.remove(unit.id)
        if (systemMade) this.systemMade[unit.id] = true else this.systemMade.remove(unit.id)
        // Recording a translation always clears the unit's failure.
        failures.remove(unit.id)
    }

    /**
     * Failures and running flags are left alone; setBlocks prunes them separately.
     */
    private fun forget(unitID: String) {
        translations.remove(unitID)
        sources.remove(unitID)
        origins.remove(unitID)
        stops.remove(unitID)
        systemMade.remove(unitID)
    }

    /**
     * Records [text] for [unit] if the unit is still live with the same source text, and
     * marks it as no longer running either way. [systemMade] marks a translation a share must not offer.
     */
    fun put(
        unit: ReadingTranslationUnit,
        text: String,
        stoppedBy: String? = null,
        origin: TranslationShareAdoption.Origin? = null,
        systemMade: Boolean = false,
    ) {
        if (isLive(unit)) settle(unit, text, origin, stoppedBy, systemMade)
        // Runs whether or not the result was kept, so a discarded result still ends the busy row.
        running.remove(unit.id)
    }

    /** Whether this unit's translation was made by the system. */
    fun isSystemMade(unit: ReadingTranslationUnit): Boolean = systemMade[unit.id] == true

    /** Stops tracking the unit as running without recording anything. */
    fun abandon(unit: ReadingTranslationUnit) {
        running.remove(unit.id)
    }

    /** Records a failure for the unit's current source, unless it already has a translation. */
    fun failed(unit: ReadingTranslationUnit, refused: Boolean = false, context: String? = null) {
        running.remove(unit.id)
        // An existing translation wins over a later failure, and failures for stale text are not
        // recorded.
        if (translations[unit.id] == null && isLive(unit)) {
            failures[unit.id] = Failure(source = unit.text, refused = refused, context = context)
        }
    }

    fun has(unit: ReadingTranslationUnit): Boolean = translations[unit.id] != null

    /** Settled — answered OR failed — for this unit's CURRENT source. */
    fun isSettled(unit: ReadingTranslationUnit): Boolean =
        translations[unit.id] != null || failures[unit.id]?.source == unit.text

    /** Failed for this unit's current source. */
    fun isFailed(unit: ReadingTranslationUnit): Boolean = failures[unit.id]?.source == unit.text

    /**
     * Clears refusals that were made under a context other than [context], so they can be
     * asked again; refusals made under [context] or without a context are kept. Returns how
     * many were cleared.
     */
    fun takeUpRefusalsNotMadeUnder(context: String): Int {
        var taken = 0
        for ((unitID, failure) in failures.toMap()) {
            // With context "b", a refusal made under "a" is cleared, while one made under "b" or
            // under no context stays.
            if (failure.refused && failure.context != null && failure.context != context) {
                failures.remove(unitID)
                taken++
            }
        }
        return taken
    }

    /**
     * Installs stored translations and refusals for live units whose source hash still
     * matches. A translation already held is never replaced. [system] marks every restored
     * translation as made by the system.
     */
    fun restore(
        texts: Map<String, String>,
        sourceHashes: Map<String, String>,
        sourceOf: (String) -> String,
        entryOrigins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        entryStops: Map<String, String> = emptyMap(),
        refusals: Map<String, String> = emptyMap(),
        refusalContexts: Map<String, String> = emptyMap(),
        system: Boolean = false,
    ) {
        val current = units.associateBy { it.id }
        for ((unitID, text) in texts) {
            val unit = current[unitID] ?: continue
            if (translations[unitID] != null) continue
            // Empty texts are skipped. sourceOf of the unit's current text must equal the stored
            // hash, so a translation saved for different text is not restored.
            if (text.isNotEmpty() && sourceHashes[unitID] == sourceOf(unit.text)) {
                settle(unit, text, entryOrigins[unitID], entryStops[unitID], system)
            }
        }
        for ((unitID, hash) in refusals) {
            val unit = current[unitID] ?: continue
            // This loop runs after the texts loop, so a translation restored above keeps a refusal
            // for the same unit out.
            if (translations[unitID] != null || hash != sourceOf(unit.text)) continue
            failures[unitID] = Failure(source = unit.text, refused = true, context = refusalContexts[unitID])
        }
    }

    /** What to write down — translations with their sources, origins and stops, and refusals for units without a translation. */
    fun snapshotForStore(): Stored {
        val texts = translations.toMap()
        // Only refusals are written down, and only for units without a translation. Plain failures
        // are not stored.
        val refused = failures.toMap().filter { (unitID, failure) -> failure.refused && unitID !in texts }
        return Stored(
            texts = texts,
            sources = sources.filterKeys { it in texts },
            origins = origins.filterKeys { it in texts },
            stops = stops.filterKeys { it in texts },
            refused = refused.mapValues { it.value.source },
            refusedWith = refused.mapNotNull { (unitID, failure) -> failure.context?.let { unitID to it } }.toMap(),
            systemMade = systemMade.keys.filterTo(HashSet()) { it in texts },
        )
    }

    /**
     * source is the unit text at the time of the failure. isFailed and isSettled count it only
     * while the unit's text still equals it.
     */
    data class Failure(val source: String, val refused: Boolean, val context: String?)

    /**
     * Every map is keyed by unit id. Apart from refused and refusedWith, the keys are limited to
     * units in texts.
     */
    data class Stored(
        val texts: Map<String, String>,
        val sources: Map<String, String>,
        val origins: Map<String, TranslationShareAdoption.Origin>,
        val stops: Map<String, String>,
        val refused: Map<String, String>,
        /** unit id → the context a refusal was made under. */
        val refusedWith: Map<String, String>,
        /** Units whose translation the system made. */
        val systemMade: Set<String> = emptySet(),
    )

    /** The translations held that a share may offer: every one not made by the system. */
    fun snapshotForShare(): Map<String, String> = translations.filterKeys { systemMade[it] != true }
    /**
     * Unlike snapshotForShare, this map also includes origins of system-made translations.
     */
    fun originsForShare(): Map<String, TranslationShareAdoption.Origin> = origins.toMap()
    /** Units with a stop that still have a translation. */
    fun cutForShare(): Set<String> = stops.keys.filterTo(HashSet()) { translations.containsKey(it) }

    /**
     * Takes offered translations for live units that have none yet. When [keys] is given, a
     * unit is taken only if [keyOf] of its current text equals the key offered for it.
     * Returns how many were taken.
     */
    fun adoptShared(
        texts: Map<String, String>,
        entryOrigins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        keys: Map<String, String>? = null,
        keyOf: ((String) -> String)? = null,
    ): Int {
        val current = units.associateBy { it.id }
        var taken = 0
        for ((unitID, text) in texts) {
            val unit = current[unitID] ?: continue
            if (translations[unitID] != null) continue
            // Without keys, any live unit that has no translation takes the offer. With keys but
            // no keyOf, the comparison gets null and nothing is taken.
            if (keys != null) {
                val gave = keys[unitID] ?: continue                 // no key on offer → not taken
                if (keyOf?.invoke(unit.text) != gave) continue      // a different text on this device → not taken
            }
            // Adopted translations carry no stop and are never marked system-made, so
            // snapshotForShare offers them on.
            settle(unit, text, entryOrigins[unitID], stoppedBy = null)
            taken++
        }
        return taken
    }

    /**
     * units, rowAfter and enabled are kept, so rows still map to units but show nothing until new
     * work arrives.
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

    /**
     * text is null while the first request runs or after a failure. failed is true only when there
     * is neither text nor a running request.
     */
    data class Row(val unitID: String, val text: String?, val busy: Boolean, val failed: Boolean = false)
}
