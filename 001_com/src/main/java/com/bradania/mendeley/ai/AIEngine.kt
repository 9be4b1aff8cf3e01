package com.bradania.mendeley.ai

/**
 * Which engine answers an AI request.
 *
 * - [THIS_DEVICE]: the model running on this device, the default.
 * - [OWN_KEY]: a Bring-Your-Own-Key LLM — see [OwnKey].
 *
 * [wire] is the persisted value.
 */
enum class AIEngine(val wire: String) {
    /**
     * Wire strings are persisted, so renaming one makes stored values read back as THIS_DEVICE
     * through of().
     */
    THIS_DEVICE("thisDevice"),
    OWN_KEY("ownKey"),
    ;

    /** Token used for this engine in analytics. */
    val analyticsWire: String
        get() = when (this) {
            // Analytics tokens are snake_case and differ from the persisted wire values.
            THIS_DEVICE -> "this_device"
            OWN_KEY -> "own_key"
        }

    companion object {
        /**
         * Maps a persisted wire value to the engine — an unknown or missing
         * value falls back to [THIS_DEVICE].
         */
        fun of(wire: String?): AIEngine =
            when (wire) {
                // Only the exact OWN_KEY wire value matches; null, "thisDevice" and any other
                // string map to THIS_DEVICE.
                OWN_KEY.wire -> OWN_KEY
                else -> THIS_DEVICE
            }
    }
}
