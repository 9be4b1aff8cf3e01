package com.bradania.mendeley.billing

/**
 * Where the user tapped something that should open the paywall.
 * [wire] is the value's stable string form.
 */
enum class PaywallContext(val wire: String) {
    /**
     * Each wire string is the constant's name in lower camel case. Keep wire values unchanged when
     * renaming a constant.
     */
    TRIAL_OFFER("trialOffer"),
    TRIAL_EXPIRED("trialExpired"),
    FEATURE_LOCKED("featureLocked"),
    LOCAL_IMPORT("localImport"),
    SETTINGS("settings"),
}
