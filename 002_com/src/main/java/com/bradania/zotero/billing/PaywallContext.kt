package com.bradania.zotero.billing

/**
 * Why the paywall is being shown.
 */
enum class PaywallContext(val wire: String) {
    /**
     * The wire strings are what analytics receives, so renaming them changes reported data.
     */
    TRIAL_OFFER("trialOffer"),
    TRIAL_EXPIRED("trialExpired"),
    FEATURE_LOCKED("featureLocked"),
    LOCAL_IMPORT("localImport"),
    SETTINGS("settings"),
    FIRST_PAPER_READ("firstPaperRead"),
}
