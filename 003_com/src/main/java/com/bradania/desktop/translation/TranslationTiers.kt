package com.bradania.desktop.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The translation tier for the current session and why it was picked.
 *
 * On first use this recalls a stored measurement and, when none exists and
 * measuring is automatic, starts a measurement.
 */
object TranslationTiers {
    /** Why [current] holds its tier, or why none could be measured. */
    enum class Reason { MEASURED, NOT_MEASURED, NO_MODEL, MEMORY, CPU, ENGINE_STOPPED, TOO_SLOW, GARBLED }

    var current by mutableStateOf(TranslationTier.UNMEASURED)

    var reason by mutableStateOf(Reason.NOT_MEASURED)

    /**
     * Failures in refresh or startMeasuring are swallowed, so first use of this object never
     * throws.
     */
    init {
        try {
            TranslationSpeed.refresh()
        } catch (_: Throwable) {}
        // A reason other than NOT_MEASURED after refresh means a result is already known, so no
        // measurement starts.
        if (reason == Reason.NOT_MEASURED && TranslationSpeed.automatic) {
            try { TranslationSpeed.startMeasuring() } catch (_: Throwable) {}
        }
    }
}
