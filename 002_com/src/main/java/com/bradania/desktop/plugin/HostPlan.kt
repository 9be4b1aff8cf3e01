/*
 * Turns a snapshot of feature switches, remote-stop flags and model readiness into a Plan saying
 * which services run and why each enabled one that won't run is held. readiness() folds model
 * presence and translation tier into a Readiness, which the caller puts into Facts before calling
 * decide(). decide() is pure and keeps no state, so it can be re-run whenever any fact changes.
 */
package com.bradania.desktop.plugin

import com.bradania.desktop.translation.TranslationTier

object HostPlan {

    enum class Readiness { READY, NO_MODEL, NOT_MEASURED, TOO_SLOW }

    enum class Held { READINESS, REMOTE_STOP, NO_RESIDENT, NOT_PAIRED }

    data class Facts(
        val hostOn: Boolean,
        val requestsOn: Boolean,
        val wakeOn: Boolean,
        val readiness: Readiness,
        val hostStopped: Boolean,
        val requestsStopped: Boolean,
        val hasResident: Boolean,
        val wakeTargetPaired: Boolean,
        val libraryOn: Boolean = false,
    )

    data class Plan(
        val listen: Boolean,
        val resident: Boolean,
        val wake: Boolean,
        val hostHeld: Held?,
        val requestsHeld: Held?,
        val wakeHeld: Held?,
        val library: Boolean = false,
    ) {
        /**
         * Listening alone does not count here: a plan where only the host listens, with no
         * library, reports false.
         */
        val keepsRunning: Boolean get() = resident || wake || library
    }

    /**
     * Checks run in order, so a missing model reports NO_MODEL even when the tier is also
     * unsupported.
     */
    fun readiness(modelReady: Boolean, tier: TranslationTier): Readiness = when {
        !modelReady -> Readiness.NO_MODEL
        tier == TranslationTier.UNSUPPORTED -> Readiness.TOO_SLOW
        tier == TranslationTier.UNMEASURED -> Readiness.NOT_MEASURED
        else -> Readiness.READY
    }

    fun decide(f: Facts): Plan {
        val ok = f.readiness == Readiness.READY

        // A switched-off feature gets null rather than a reason, and a remote stop outranks
        // readiness; hostOn with hostStopped and NO_MODEL gives REMOTE_STOP.
        val hostHeld = when {
            !f.hostOn -> null
            f.hostStopped -> Held.REMOTE_STOP
            !ok -> Held.READINESS
            else -> null
        }

        val requestsHeld = when {
            !f.requestsOn -> null
            // A missing resident outranks even a remote stop, so requests never report REMOTE_STOP
            // without a resident.
            !f.hasResident -> Held.NO_RESIDENT
            f.requestsStopped -> Held.REMOTE_STOP
            !ok -> Held.READINESS
            else -> null
        }

        // Wake ignores readiness and hostStopped; only requestsStopped or a missing pairing holds
        // it.
        val wakeHeld = when {
            !f.wakeOn -> null
            f.requestsStopped -> Held.REMOTE_STOP
            !f.wakeTargetPaired -> Held.NOT_PAIRED
            else -> null
        }

        // Library mode forces listening regardless of hostOn or readiness unless the host is
        // remotely stopped; hostOn false, libraryOn true, not stopped gives listen true with
        // hostHeld null.
        val library = f.libraryOn && !f.hostStopped
        return Plan(
            listen = (f.hostOn && hostHeld == null) || library,
            resident = f.requestsOn && requestsHeld == null,
            wake = f.wakeOn && wakeHeld == null,
            hostHeld = hostHeld,
            requestsHeld = requestsHeld,
            wakeHeld = wakeHeld,
            library = library,
        )
    }
}
