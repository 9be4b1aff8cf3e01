package com.bradania.mendeley.billing

/**
 * Identifiers for the entitlements.
 */
enum class EntitlementId {
    /**
     * Marks the Pro entitlement, as opposed to the trial.
     */
    PRO,
    /**
     * Marks the trial entitlement, kept apart from Pro.
     */
    TRIAL,
}
