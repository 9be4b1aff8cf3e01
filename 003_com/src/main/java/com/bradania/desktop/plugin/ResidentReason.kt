package com.bradania.desktop.plugin

/**
 * Why a resident is not giving a phone an answer — the shared keys behind
 * [com.bradania.desktop.plugin.ResidentStatus.waiting].
 */
object ResidentReason {
    /**
     * These strings are sent to the phone as is, so changing one changes what the phone receives.
     */
    const val NO_MODEL = "no_model"
    const val UNMEASURED = "unmeasured"
    const val UNSUPPORTED = "unsupported"
    const val ON_BATTERY = "on_battery"
    const val SIGNED_OUT = "signed_out"
    const val NO_CONSENT = "no_consent"
    const val STORAGE_FULL = "storage_full"
    const val NOT_IN_LIBRARY = "not_in_library"
    const val NOT_DOWNLOADED = "not_downloaded"
    const val NOT_AVAILABLE = "not_available"
    /**
     * Request-level keys are left out of MACHINE so they are not read as a state of the whole
     * host.
     */
    const val FAILED = "failed"

    /** The keys that describe the machine itself rather than one request. */
    val MACHINE = setOf(NO_MODEL, UNMEASURED, UNSUPPORTED, ON_BATTERY, SIGNED_OUT, NO_CONSENT, STORAGE_FULL)
}
