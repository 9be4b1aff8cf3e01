package com.bradania.desktop.reading

import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.zotero.translation.TranslationTarget

/**
 * Whether line-translation may run for the open document, and — when it may not — which concrete
 * setup step is missing, so the first turn-on can open setup at that step instead of failing
 * silently.
 *
 * The inputs are read live rather than held: language from [TranslationTarget], the memory floor
 * from [TranslationModelStore.eligible], the model from [TranslationModelStore.ready], the tier
 * from [TranslationTiers].
 */
object ReadingTranslationGate {

    /**
     * Listed in the order missing() checks them, so the reported step is the first one a user must
     * complete.
     */
    enum class Missing { LANGUAGE, MEMORY, MODEL, TOO_SLOW }

    /** A snapshot fed to the pure functions; [ReadingTranslationGate.facts] reads the live sources. */
    data class Facts(
        val language: com.bradania.zotero.translation.TranslationTargetLanguage?,
        val memoryOk: Boolean,
        val modelReady: Boolean,
        val tier: com.bradania.desktop.translation.TranslationTier,
        /**
         * Whether a stored own API key is active; translation then needs neither the on-device
         * model nor a supported tier.
         */
        val ownKey: Boolean = false,
    )

    /** Reads the live setup facts; settable so another source can be substituted. */
    var facts: () -> Facts = {
        Facts(
            TranslationTarget.translating,
            TranslationModelStore.eligible(TranslationModelStore.DEFAULT),
            TranslationModelStore.ready(),
            TranslationTiers.current,
            ownKeyActive(),
        )
    }

    /** The first missing setup step, or null when ready to translate. */
    fun missing(facts: Facts = this.facts()): Missing? = when {
        // Language is checked before the own-key shortcut because even a stored key cannot
        // translate without a target.
        facts.language == null -> Missing.LANGUAGE
        // With a stored key, the on-device model and the device tier are not needed.
        facts.ownKey -> null
        // Memory comes before the model, so a device below the floor is never sent to download a
        // model it cannot run.
        !facts.memoryOk -> Missing.MEMORY
        !facts.modelReady -> Missing.MODEL
        // Checked last, so a device that has everything but a supported tier reports TOO_SLOW
        // rather than an earlier step.
        facts.tier == com.bradania.desktop.translation.TranslationTier.UNSUPPORTED -> Missing.TOO_SLOW
        else -> null
    }

    /**
     * Whether the engine may run: the reading switch, the paid entitlement and every setup fact.
     */
    fun allows(switchOn: Boolean, paid: Boolean, facts: Facts = this.facts()): Boolean =
        switchOn && paid && missing(facts) == null

    /**
     * The translate-on-open prefetch admission: an active own key or a tier other than ON_SCREEN,
     * AND the open-document preference. The capability inputs default to the live sources.
     */
    fun prefetchesOpenDocument(
        tier: com.bradania.desktop.translation.TranslationTier = TranslationTiers.current,
        ownKey: Boolean = ownKeyActive(),
    ): Boolean {
        // Without an own key, an ON_SCREEN tier never prefetches, whatever the preference says.
        val displayable = ownKey || tier != com.bradania.desktop.translation.TranslationTier.ON_SCREEN

        return displayable &&
            com.bradania.desktop.translation.TranslationPrefs.prefetchOpenDocument
    }

    /** Whether this install will offload to a stored own API key. */
    fun ownKeyActive(): Boolean = com.bradania.zotero.translation.TranslationOffload.ownKey?.isActive ?: false

    /**
     * What the turn-on button did, so the caller can open the right surface: OFF or ON, SETUP when
     * a setup fact is missing, and PURCHASE when the entitlement is.
     */
    enum class Toggle { OFF, ON, PURCHASE, SETUP }

    /**
     * Runs after translation is turned on; settable so the host can replace it. Defaults to asking
     * for share consent when needed.
     */
    @Volatile var onTurnedOn: () -> Unit = { com.bradania.desktop.translation.TranslationShareConsent.askIfNeeded() }

    /** The outcome turning translation on would have, without changing the reading preference. */
    fun ask(paper: com.bradania.desktop.workspace.OpenPaper): Toggle =
        when {
            // The paywall is checked before setup, so an unpaid user who is also not set up sees
            // PURCHASE, not SETUP.
            !com.bradania.zotero.billing.Paywall.requirePaidSurface(
                com.bradania.zotero.observability.Analytics.PaywallGate.TRANSLATION,
                freeSurface = com.bradania.zotero.billing.Paywall.isFreeSurface(paper),
            ) -> Toggle.PURCHASE
            // Mirrors toggle() without writing the preference; keep both branch orders identical
            // so ask() predicts toggle().
            missing() != null -> Toggle.SETUP
            else -> Toggle.ON
        }

    /** Turns reading translation off or, when paid and set up, on, and reports the outcome. */
    fun toggle(
        shownOn: Boolean,
        paper: com.bradania.desktop.workspace.OpenPaper,
    ): Toggle =
        when {
            // Turning off needs neither payment nor setup, so a shown-on switch can always be
            // turned off.
            shownOn -> {
                com.bradania.desktop.translation.TranslationPrefs.updateReadingOn(false)
                Toggle.OFF
            }
            !com.bradania.zotero.billing.Paywall.requirePaidSurface(
                com.bradania.zotero.observability.Analytics.PaywallGate.TRANSLATION,
                freeSurface = com.bradania.zotero.billing.Paywall.isFreeSurface(paper),
            ) -> Toggle.PURCHASE
            // A missing step leaves the preference off; the caller opens setup at missing().
            missing() != null -> Toggle.SETUP
            else -> {
                com.bradania.desktop.translation.TranslationPrefs.updateReadingOn(true)
                // A failing hook must not stop the switch from reporting ON, since the preference
                // is already written.
                runCatching { onTurnedOn() }
                Toggle.ON
            }
        }
}
