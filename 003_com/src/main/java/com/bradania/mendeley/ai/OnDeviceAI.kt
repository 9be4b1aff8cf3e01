package com.bradania.mendeley.ai

/**
 * Pure answer to "where does on-device AI stand right now", mapped from answers the host obtains.
 */
object OnDeviceAI {

  /**
   * Where on-device AI stands. [NEEDS_MODEL] splits from [UNAVAILABLE]: only the former can be
   * resolved by installing the model.
   */
  enum class Status { UNAVAILABLE, NEEDS_MODEL, READY }

  /**
   * @param ownKey Whether on-device AI is pointed at an own key — in which case it is always ready
   *   and the other two answers are not consulted.
   */
  fun status(offered: Boolean, installed: Boolean, ownKey: Boolean = false): Status = when {
    // An own key wins over both device answers, so a device without the model still reports READY.
    ownKey -> Status.READY
    !offered -> Status.UNAVAILABLE
    // Checked after offered, so a device that does not offer AI reports UNAVAILABLE even without
    // the model.
    !installed -> Status.NEEDS_MODEL
    else -> Status.READY
  }

  /** The on-device prompt budget, in tokens. */
  const val PROMPT_TOKENS = 1700
}
