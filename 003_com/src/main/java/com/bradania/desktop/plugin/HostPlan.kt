package com.bradania.desktop.plugin

import com.bradania.desktop.translation.TranslationTier

/**
 * Decides which of the three host jobs (listening, resident requests, wake
 * helper) run, and for each job that is switched on but not running, why it
 * is held back.
 */
object HostPlan {

    enum class Readiness {
        READY,
        NO_MODEL,
        NOT_MEASURED,
        TOO_SLOW,
    }

    enum class Held {
        READINESS,
        REMOTE_STOP,
        NO_RESIDENT,
        NOT_PAIRED,
    }

    data class Facts(
        val hostOn: Boolean,
        val requestsOn: Boolean,
        val wakeOn: Boolean,
        val readiness: Readiness,
        val hostStopped: Boolean,
        val requestsStopped: Boolean,
        val hasResident: Boolean,
        val wakeTargetPaired: Boolean,
    )

    data class Plan(
        val listen: Boolean,
        val resident: Boolean,
        val wake: Boolean,
        val hostHeld: Held?,
        val requestsHeld: Held?,
        val wakeHeld: Held?,
    ) {
        /** True while a job needs the process to stay up. */
        val keepsRunning: Boolean get() = resident || wake
    }

    /**
     * A missing model outranks tier, so no model with an unsupported tier gives NO_MODEL.
     */
    fun readiness(modelReady: Boolean, tier: TranslationTier): Readiness = when {
        !modelReady -> Readiness.NO_MODEL
        tier == TranslationTier.UNSUPPORTED -> Readiness.TOO_SLOW
        tier == TranslationTier.UNMEASURED -> Readiness.NOT_MEASURED
        else -> Readiness.READY
    }

    /** A job runs when it is on and nothing holds it; a job that is off has no held reason. */
    fun decide(f: Facts): Plan {
        val ready = f.readiness == Readiness.READY
        // A remote stop is reported ahead of readiness, so a stopped, unready host shows
        // REMOTE_STOP.
        val hostHeld = when {
            !f.hostOn -> null
            f.hostStopped -> Held.REMOTE_STOP
            !ready -> Held.READINESS
            else -> null
        }
        // Order sets which reason is reported: a missing resident outranks a remote stop, which
        // outranks readiness.
        val requestsHeld = when {
            !f.requestsOn -> null
            !f.hasResident -> Held.NO_RESIDENT
            f.requestsStopped -> Held.REMOTE_STOP
            !ready -> Held.READINESS
            else -> null
        }
        // Wake ignores readiness and reuses the requests remote stop, so stopping requests also
        // holds the wake helper.
        val wakeHeld = when {
            !f.wakeOn -> null
            f.requestsStopped -> Held.REMOTE_STOP
            !f.wakeTargetPaired -> Held.NOT_PAIRED
            else -> null
        }
        return Plan(
            listen = f.hostOn && hostHeld == null,
            resident = f.requestsOn && requestsHeld == null,
            wake = f.wakeOn && wakeHeld == null,
            hostHeld = hostHeld,
            requestsHeld = requestsHeld,
            wakeHeld = wakeHeld,
        )
    }
}
