package com.bradania.mendeley.ai

/**
 * The AI engine the researcher chose. [wire] is the stored settings value:
 * `thisDevice` for the bundled engine, `ownKey` for the researcher's own engine.
 */
enum class AIEngine(val wire: String) {
    /**
     * The wire strings are what settings store; renaming one makes saved choices fall back to
     * THIS_DEVICE.
     */
    THIS_DEVICE("thisDevice"),
    OWN_KEY("ownKey");

    companion object {
        /** The engine a stored value names; a missing or unrecognised value means [THIS_DEVICE]. */
        fun of(wire: String?): AIEngine = entries.firstOrNull { it.wire == wire } ?: THIS_DEVICE
    }
}
