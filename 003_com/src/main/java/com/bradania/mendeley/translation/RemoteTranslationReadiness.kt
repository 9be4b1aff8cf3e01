package com.bradania.mendeley.translation

/**
 * Pure engine that decides whether a translation request can be served
 * remotely by the user's paired PC.
 *
 * Nothing in here touches Android, HTTP, or storage.  Callers feed in the facts
 * (pairing, reachability, sign-in, paper-on-PC, storage consent, route chosen)
 * and get back the first blocker found plus a list of alternatives the user
 * could take right now.
 */
object RemoteTranslationReadiness {

    /** The independently checkable facts about this device's remote-translation
     *  posture. */
    data class Facts(
        /** User has chosen a target language. */
        val languageSelected: Boolean,
        /** The route the picker chose for the selected language. */
        val route: TranslationTarget.Route,
        /** This device can translate locally; adds the "translate here"
         *  alternative when remote is blocked. */
        val canTranslateHere: Boolean,
        /** This device is paired to a PC. */
        val paired: Boolean,
        /** A paired PC is currently reachable. */
        val pairedHostReachable: Boolean,
        /** The user is signed in. */
        val signedIn: Boolean,
        /** The opened paper belongs to the personal library (not a group). */
        val personalLibraryPaper: Boolean,
        /** The paper is synced to the PC. */
        val paperSyncedToPc: Boolean,
        /** The user has given storage consent for this paper. */
        val storageConsentGiven: Boolean,
        /** The device has usable connectivity. */
        val online: Boolean,
        /** The paired PC has been awake recently; asleep PCs and logged-out
         *  instances both surface as false. */
        val pcAwakeRecently: Boolean,
        /** The translation resident is enabled on the PC. */
        val residentEnabled: Boolean,
        /** A home helper is available to wake the PC.  This only unlocks the
         *  wake alternative; it does not clear the awake precondition. */
        val homeHelperAvailable: Boolean,
    )

    /** Why the remote path is blocked. */
    enum class Blocker {
        /** No language selected. */
        NO_LANGUAGE_CHOSEN,

        /** The chosen language is not routed to this device's path. */
        LANGUAGE_NOT_AVAILABLE_HERE,

        /** The user is not signed in. */
        NOT_SIGNED_IN,

        /** The current paper is not a personal-library paper. */
        GROUP_PAPER,

        /** No storage consent on file for this paper. */
        STORAGE_CONSENT_MISSING,

        /** No working internet. */
        OFFLINE,

        /** The paper is not synced to the PC. */
        PAPER_NOT_ON_PC,

        /** The PC's resident is switched off. */
        RESIDENT_OFF,

        /** The paired PC is asleep, or the app instance there is logged out. */
        PC_ASLEEP_OR_LOGGED_OUT,
    }

    /** Actions the user can take now to leave a blocked state. */
    enum class Alternative {
        /** Use the model already on this device. */
        TRANSLATE_HERE,

        /** Choose a different language at the picker. */
        CHOOSE_ANOTHER_LANGUAGE,

        /** Hand off to a system translation app. */
        SYSTEM_TRANSLATION_NOW,

        /** Pair with a PC on the same network. */
        PAIR_ON_SAME_NETWORK,

        /** Sign in. */
        SIGN_IN,

        /** Give storage consent for this paper. */
        GIVE_STORAGE_CONSENT,

        /** Sync the paper to the PC. */
        SYNC_PAPER_ON_PC,

        /** Enable the translation resident on the PC. */
        ENABLE_RESIDENT_ON_PC,

        /** Wake the paired PC via the home helper. */
        WAKE_PC_FROM_HOME,

        /** Schedule a wake of the paired PC. */
        SCHEDULE_PC_WAKE,

        /** Defer the request to a later moment. */
        LEAVE_REQUEST_FOR_LATER,

        /** Bring the device back online. */
        GO_ONLINE,
    }

    /**
     * blocker is null exactly when the request can go remote; alternatives are listed in the order
     * they should be offered.
     */
    data class State(
        val blocker: Blocker?,
        val alternatives: List<Alternative>,
    ) {
        /**
         * Derived from blocker alone; alternatives play no part.
         */
        val ready: Boolean get() = blocker == null
    }

    /**
     * Checks run in a fixed order and only the first failing fact is reported, so a fact bundle
     * with several problems surfaces just one blocker; moving a check changes which one the user
     * sees.
     */
    fun evaluate(facts: Facts): State {
        // Alternatives available on this device, prepended to most blocked states.
        val offTemplate = buildList {
            if (facts.canTranslateHere) add(Alternative.TRANSLATE_HERE)
            // PAIR_ON_SAME_NETWORK depends on pairedHostReachable, not on paired; the paired fact
            // is never read by this method, so being unpaired alone never blocks.
            if (facts.route == TranslationTarget.Route.ON_DEVICE && facts.pairedHostReachable) {
                add(Alternative.PAIR_ON_SAME_NETWORK)
            }
        }
        // The language and route checks return fixed lists without offTemplate, so TRANSLATE_HERE
        // is never offered before a routable language is chosen.
        if (!facts.languageSelected) {
            return State(
                Blocker.NO_LANGUAGE_CHOSEN,
                listOf(Alternative.CHOOSE_ANOTHER_LANGUAGE),
            )
        }
        // Any route other than ON_DEVICE blocks here even when every later fact is satisfied.
        if (facts.route != TranslationTarget.Route.ON_DEVICE) {
            return State(
                Blocker.LANGUAGE_NOT_AVAILABLE_HERE,
                listOf(
                    Alternative.CHOOSE_ANOTHER_LANGUAGE,
                    Alternative.SYSTEM_TRANSLATION_NOW,
                ),
            )
        }

        // Connectivity is checked before sign-in, so an offline signed-out device reports OFFLINE,
        // not NOT_SIGNED_IN.
        if (!facts.online) {
            return State(
                Blocker.OFFLINE,
                offTemplate + Alternative.GO_ONLINE + Alternative.LEAVE_REQUEST_FOR_LATER,
            )
        }
        if (!facts.signedIn) {
            return State(Blocker.NOT_SIGNED_IN, offTemplate + Alternative.SIGN_IN)
        }
        // A group paper blocks before consent, sync and PC state are considered; those facts are
        // irrelevant for group papers.
        if (!facts.personalLibraryPaper) {
            // Without any local alternative, fall back to system translation.
            val alts = offTemplate.ifEmpty { listOf(Alternative.SYSTEM_TRANSLATION_NOW) }
            return State(Blocker.GROUP_PAPER, alts)
        }
        if (!facts.storageConsentGiven) {
            return State(
                Blocker.STORAGE_CONSENT_MISSING,
                offTemplate + Alternative.GIVE_STORAGE_CONSENT,
            )
        }
        if (!facts.paperSyncedToPc) {
            return State(
                Blocker.PAPER_NOT_ON_PC,
                offTemplate + Alternative.SYNC_PAPER_ON_PC,
            )
        }
        if (!facts.residentEnabled) {
            return State(
                Blocker.RESIDENT_OFF,
                offTemplate + Alternative.ENABLE_RESIDENT_ON_PC,
            )
        }
        // Awake is the last precondition, so wake alternatives appear only once everything else on
        // the PC side is in place; homeHelperAvailable never clears this blocker.
        if (!facts.pcAwakeRecently) {
            // WAKE is offered only when the home helper is available.
            val wakeAlts = buildList {
                if (facts.homeHelperAvailable) add(Alternative.WAKE_PC_FROM_HOME)
                add(Alternative.SCHEDULE_PC_WAKE)
                add(Alternative.LEAVE_REQUEST_FOR_LATER)
            }
            return State(Blocker.PC_ASLEEP_OR_LOGGED_OUT, offTemplate + wakeAlts)
        }
        // The ready state always carries an empty alternatives list.
        return State(null, emptyList())
    }

    /** A fact bundle that evaluates to a ready state. */
    fun ready(): Facts = Facts(
        languageSelected = true,
        route = TranslationTarget.Route.ON_DEVICE,
        canTranslateHere = false,
        paired = true,
        pairedHostReachable = false,
        signedIn = true,
        personalLibraryPaper = true,
        paperSyncedToPc = true,
        storageConsentGiven = true,
        online = true,
        pcAwakeRecently = true,
        residentEnabled = true,
        homeHelperAvailable = false,
    )
}
