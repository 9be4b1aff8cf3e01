package com.bradania.desktop.keys

/** The user's chord overrides on top of each action's factory chords. */
class KeyMap private constructor(private val overrides: Map<KeyAction, List<Chord>>) {

    fun chordsOf(action: KeyAction): List<Chord> = overrides[action] ?: action.factoryChords

    /**
     * Lists the override if any, else action.defaults rather than factoryChords, so what is shown
     * can differ from what matches.
     */
    fun shownChordsOf(action: KeyAction): List<Chord> = overrides[action] ?: action.defaults

    fun matches(action: KeyAction, chord: Chord): Boolean = chord in chordsOf(action)

    /**
     * First match in KeyAction declaration order wins if several actions in the scope hold the
     * chord.
     */
    fun actionFor(scope: KeyScope, chord: Chord): KeyAction? =
        KeyAction.entries.firstOrNull { it.scope == scope && matches(it, chord) }

    fun isCustom(action: KeyAction): Boolean = overrides.containsKey(action)

    val hasCustom: Boolean
        get() = overrides.isNotEmpty()

    /** Actions that clash with [action] and are currently bound to [chord]. */
    fun holders(action: KeyAction, chord: Chord): List<KeyAction> =
        KeyAction.entries.filter { it.clashesWith(action) && matches(it, chord) }

    /** Binds [chord] to [action] alone, taking it from clashing holders; refused if a fixed action holds it. */
    fun assign(action: KeyAction, chord: Chord): KeyMap {
        // Refused chords and fixed holders return this same map, so callers can compare to detect
        // a no-op.
        if (!action.allows(chord)) return this
        val losers = holders(action, chord)
        if (losers.any { it.fixed }) return this
        return KeyMap(
            normalised(overrides + losers.associateWith { chordsOf(it) - chord } + (action to listOf(chord)))
        )
    }

    /**
     * An empty list is kept as an override, meaning bound to nothing, unlike a missing entry which
     * means factory chords.
     */
    fun unbind(action: KeyAction): KeyMap =
        if (action.fixed) this else KeyMap(normalised(overrides + (action to emptyList())))

    /** The factory chords of [action] that resetting it would take, paired with their current holders. */
    fun resetTakes(action: KeyAction): List<Pair<Chord, KeyAction>> =
        action.factoryChords.flatMap { chord -> holders(action, chord).map { chord to it } }

    fun reset(action: KeyAction): KeyMap {
        // Holders are grouped so each loses all its taken factory chords in one subtraction.
        val taken = resetTakes(action).groupBy({ it.second }, { it.first })
        return KeyMap(
            normalised(
                overrides - action + taken.mapValues { (holder, chords) -> chordsOf(holder) - chords.toSet() }
            )
        )
    }

    fun encode(): String =
        overrides.entries.sortedBy { it.key.ordinal }.joinToString(";") { (action, chords) ->
            action.id + "=" + chords.joinToString(",") { it.encode() }
        }

    override fun equals(other: Any?): Boolean = other is KeyMap && other.overrides == overrides

    override fun hashCode(): Int = overrides.hashCode()

    override fun toString(): String = "KeyMap(" + encode() + ")"

    companion object {
        val factory = KeyMap(emptyMap())

        fun decode(raw: String?): KeyMap {
            if (raw.isNullOrBlank()) return factory
            val read = LinkedHashMap<KeyAction, List<Chord>>()
            for (entry in raw.split(';')) {
                val id = entry.substringBefore('=', "").trim()
                // Unknown ids, entries without '=' and fixed actions are skipped, so fixed actions
                // never carry overrides.
                val action = KeyAction.byId(id)?.takeUnless { it.fixed } ?: continue
                val parts = entry.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
                val chords = parts.mapNotNull(Chord.Companion::decode).filter(action::allows).distinct()
                // Chords were written but none survived: keep the factory binding.
                if (parts.isNotEmpty() && chords.isEmpty()) continue
                read[action] = chords
            }
            return KeyMap(normalised(settled(read)))
        }

        /**
         * Drops chords already taken by an earlier clashing action, then takes away
         * factory chords of untouched actions that a read override now holds.
         */
        private fun settled(read: Map<KeyAction, List<Chord>>): Map<KeyAction, List<Chord>> {
            val out = LinkedHashMap<KeyAction, List<Chord>>()
            for (action in KeyAction.entries) {
                val chords = read[action] ?: continue
                // Earlier actions in declaration order win a contested chord; later clashing ones
                // drop it.
                out[action] = chords.filter { chord ->
                    out.none { (other, theirs) -> other.clashesWith(action) && theirs.contains(chord) }
                }
            }
            for (action in KeyAction.entries) {
                if (!out.containsKey(action)) {
                    val free = action.factoryChords.filter { chord ->
                        out.none { (other, theirs) ->
                            read.containsKey(other) && other.clashesWith(action) && theirs.contains(chord)
                        }
                    }
                    // Only actions that lost at least one factory chord get an override, possibly
                    // empty.
                    if (free.size != action.factoryChords.size && !action.fixed) {
                        out[action] = free
                    }
                }
            }
            return out
        }

        /** Removes overrides that are just the factory chords again. */
        private fun normalised(overrides: Map<KeyAction, List<Chord>>): Map<KeyAction, List<Chord>> =
            overrides.filter { (action, chords) ->
                !(chords.toSet() == action.factoryChords.toSet() && chords.size == action.factoryChords.size)
            }
    }
}
