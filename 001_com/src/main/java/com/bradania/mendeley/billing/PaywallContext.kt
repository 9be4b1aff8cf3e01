package com.bradania.mendeley.billing

/**
 * What the user was doing when the app offered the paywall, with the key
 * reported to analytics.
 */
enum class PaywallContext(val wire: String) {
    /**
     * The wire strings are the analytics keys; renaming a constant is fine, changing a string
     * splits reports.
     */
    TRIAL_OFFER("trialOffer"),
    TRIAL_EXPIRED("trialExpired"),
    FEATURE_LOCKED("featureLocked"),
    LOCAL_IMPORT("localImport"),
    SETTINGS("settings"),
    FIRST_PAPER_READ("firstPaperRead"),
}
