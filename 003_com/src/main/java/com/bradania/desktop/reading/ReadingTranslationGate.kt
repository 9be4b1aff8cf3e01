package com.bradania.desktop.reading

import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.translation.TranslationTier
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.translation.TranslationOffload
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.translation.TranslationTargetLanguage

/** Decides whether in-reader translation may be offered, and names exactly what is missing when it
 * may not, so the caller can show the specific reason rather than a bare "unavailable".
 *
 * Paying is a separate precondition, checked alongside these in [toggle] and [ask]. */
object ReadingTranslationGate {
    /** Everything [missing] reads, as one snapshot so the decision is a pure function of the world
     * and can be tested without one. */
    data class Facts(
        val language: TranslationTargetLanguage?,
        val memoryOk: Boolean,
        val modelReady: Boolean,
        val tier: TranslationTier,
        val ownKey: Boolean = false,
    )

    // Ready means a language chosen and resources for the default model. Replaceable, so a test
    // need not depend on the machine's memory and installed models.
    var facts: () -> Facts = {
        Facts(
            language = TranslationTarget.translating,
            memoryOk = TranslationModelStore.eligible(TranslationModelStore.DEFAULT),
            modelReady = TranslationModelStore.ready(),
            tier = TranslationTiers.current,
            ownKey = ownKeyActive(),
        )
    }

    /** Whether the user's own key for offloaded translation is active. */
    fun ownKeyActive(): Boolean = TranslationOffload.ownKey?.isActive ?: false

    /** What is wrong, or null when translation is available. Checked in order, so the first failure
     * is the one reported; an active own key skips the memory, model and tier checks. */
    fun missing(facts: Facts = facts()): Missing? =
        when {
            // The order of these branches matches the Missing enum and decides which single reason
            // the user is shown.
            facts.language == null -> Missing.LANGUAGE
            // Placed after the language check, so an own key still needs a chosen language but
            // bypasses memory, model and tier.
            facts.ownKey -> null
            !facts.memoryOk -> Missing.MEMORY
            !facts.modelReady -> Missing.MODEL
            // Only UNSUPPORTED blocks here; ON_SCREEN still passes and is limited only for
            // prefetching.
            facts.tier == TranslationTier.UNSUPPORTED -> Missing.TOO_SLOW
            else -> null
        }

    /** Whether translation may be offered right now: the user turned it on AND paid AND nothing is
     * [missing]. */
    fun allows(
        switchOn: Boolean,
        paid: Boolean,
        facts: Facts = facts(),
    ): Boolean = switchOn && paid && missing(facts) == null

    /** Whether the reader prefetches the whole open document: only when the preference is on, and
     * not on the ON_SCREEN tier unless an own key is active. */
    fun prefetchesOpenDocument(
        tier: TranslationTier = TranslationTiers.current,
        ownKey: Boolean = ownKeyActive(),
    ): Boolean = (ownKey || tier != TranslationTier.ON_SCREEN) && TranslationPrefs.prefetchOpenDocument

    /** The outcome of a request to switch translation on or off. */
    enum class Toggle { OFF, ON, PURCHASE, SETUP }

    /** Turning translation off is always allowed. Turning it on requires payment and no missing
     * precondition. */
    fun toggle(
        shownOn: Boolean,
        paper: OpenPaper,
    ): Toggle {
        // Turning off skips payment and precondition checks so a user can always disable
        // translation.
        if (shownOn) {
            TranslationPrefs.updateReadingOn(false)
            return Toggle.OFF
        }
        // Payment is checked before preconditions, so an unpaid user sees PURCHASE even when setup
        // is also incomplete.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION, freeSurface = Paywall.isFreeSurface(paper))) return Toggle.PURCHASE
        // Paying is not enough: with a precondition missing, the control would be switched on
        // without being able to do anything.
        if (missing() != null) return Toggle.SETUP
        TranslationPrefs.updateReadingOn(true)
        return Toggle.ON
    }

    /** The same checks as turning translation on, without changing the preference. */
    fun ask(paper: OpenPaper): Toggle {
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION, freeSurface = Paywall.isFreeSurface(paper))) return Toggle.PURCHASE
        // Mirrors toggle's order exactly, so asking first and then toggling yields the same
        // outcome unless the facts change between calls.
        if (missing() != null) return Toggle.SETUP
        return Toggle.ON
    }

    /** The precondition [missing] names, in the order the gate checks them. */
    enum class Missing { LANGUAGE, MEMORY, MODEL, TOO_SLOW }
}
