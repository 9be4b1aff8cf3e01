/*
 * Decides how a reader uses a shared map of translations keyed by source text. adoptable walks the
 * units, looks each one's text up through keyOf and keeps entries that pass the stamp cutoff, the
 * pipeline rule for masked units and TranslationChecks. wants runs adoptable and maps the adopted
 * unit ids back to keys. It then lists the keys of unfinished units that are neither adopted nor
 * already pushed. entryToPush builds the outgoing entry for one answered text, or returns null
 * when the shared side already holds that text.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationChecks

/**
 * Rules for which shared translations a reader adopts, which keys it still
 * wants, and what it pushes back for an answered text.
 */
object TranslationShareAdoption {

    /** One share file's answer for one text, as both sides key it. */
    data class SharedEntry(val text: String, val model: String, val pipeline: Int, val at: String)

    /** Where an answered text came from: model, pipeline and stamp. */
    data class Origin(val model: String, val pipeline: Int, val at: String)

    /**
     * The keys worth requesting: keys of non-finished units that neither
     * the adoptable entries nor the already pushed keys cover, sorted.
     */
    fun wants(
        byKey: Map<String, SharedEntry>,
        units: List<ReadingTranslationUnit>,
        finished: Map<String, String>,
        pushedKeys: Set<String>,
        keyOf: (String) -> String,
        cutoff: String? = null,
    ): List<String> {
        /**
         * Unit id to share key; the same keyOf is used by adoptable, so both sides agree on the
         * key for a text.
         */
        val keyByUnit = units.associate { it.id to keyOf(it.text) }
        /**
         * adoptable returns unit ids, not keys, which is why keyByUnit is needed to turn them back
         * into keys.
         */
        val adopted = adoptable(byKey, units, keyOf, cutoff).keys
        /**
         * Keys the adopted entries cover plus keys already pushed; neither is worth requesting
         * again. A unit that finds no adoptable entry stays wanted.
         */
        val want = adopted.mapNotNull(keyByUnit::get).toSet() + pushedKeys
        /**
         * Finished units never count as wanted. Units with equal text share a key, so a key can
         * appear more than once in the sorted result.
         */
        return units.filter { finished[it.id] == null }
            .mapNotNull { keyByUnit[it.id] }
            .filter { it !in want }
            .sorted()
    }

    /**
     * The units [byKey] can cover for a reader, by unit id: the key
     * matches, the entry is newer than [cutoff] when one is given, a
     * masked unit needs an entry from pipeline 6 or later, and
     * [TranslationChecks] has no rejection for the pair.
     */
    fun adoptable(
        byKey: Map<String, SharedEntry>,
        units: List<ReadingTranslationUnit>,
        keyOf: (String) -> String,
        cutoff: String? = null,
    ): Map<String, SharedEntry> = buildMap {
        // Every unit is judged on its own; an entry can serve many units.
        for (unit in units) {
            // A unit whose key has no entry is simply left out of the map.
            val entry = byKey[keyOf(unit.text)] ?: continue
            // Stamps compare as strings, which orders them correctly only while both sides use the
            // whole-second ISO-8601 UTC form from timestamp. An entry stamped exactly at the
            // cutoff is dropped.
            if (cutoff != null && entry.at <= cutoff) continue
            // A masked unit rejects entries from pipelines 0 to 5, including rows decoded without
            // a pipeline, which read as 0.
            if (unit.isMasked && entry.pipeline < 6) continue
            // A null rejection means the checks accept the entry text as a translation of the unit
            // text.
            if (TranslationChecks.rejection(unit.text, entry.text) != null) continue
            // Keyed by unit id, so units with the same text each get their own copy of the one
            // entry.
            put(unit.id, entry)
        }
    }

    /**
     * What to push for one answered text: the origin's model, pipeline and
     * non-empty stamp when known, else [modelID], pipeline 6 and [at].
     * Null when the existing entry already says this text.
     */
    fun entryToPush(
        text: String,
        existing: SharedEntry?,
        origin: Origin?,
        modelID: String,
        at: String,
    ): SharedEntry? {
        // Pushing the same text again would only restamp it; a null existing entry always leads to
        // a push.
        if (existing?.text == text) return null
        // Origin fields win one by one: with no origin the entry gets modelID, pipeline 6 and at,
        // and an origin whose stamp is empty still gives its model and pipeline but takes at as
        // the stamp.
        return SharedEntry(
            text, origin?.model ?: modelID, origin?.pipeline ?: 6,
            origin?.at?.takeIf { it.isNotEmpty() } ?: at,
        )
    }
}
