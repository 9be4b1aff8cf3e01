package com.bradania.mendeley.help

/** The coarse app environment a hint trigger combines with its own signal. */
data class HintEnv(
    val onboardingDone: Boolean,
    val blockingUi: Boolean,
    val userBusy: Boolean,
    /** The What's-new card showed this launch. */
    val whatsNewShownThisLaunch: Boolean,
)
