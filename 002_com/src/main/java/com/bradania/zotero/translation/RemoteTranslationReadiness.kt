package com.bradania.zotero.translation

/**
 * The whole trip to a remote translation, answered in one place: can this paper be
 * translated right now, and if not, what is the next step?
 *
 * Pure maths over named facts, so every combination can be written down and every
 * change reasoned about without a device.
 */
object RemoteTranslationReadiness {
    data class Facts(
        /** A target language has been chosen. */
        val languageSelected: Boolean,
        val route: TranslationTarget.Route,
        /** The language can be translated on this device; offers [Alternative.TRANSLATE_HERE]. */
        val canTranslateHere: Boolean,
        /** A PC has been paired at some point. */
        val paired: Boolean,
        /**
         * The paired PC is found and answering now. Only offered when the language is
         * available for the route.
         */
        val pairedHostReachable: Boolean,
        /** An account is signed in. */
        val signedIn: Boolean,
        /** The paper is in the personal library rather than a group library. */
        val personalLibraryPaper: Boolean,
        val paperSyncedToPc: Boolean,
        val storageConsentGiven: Boolean,
        val online: Boolean,
        /** A recent still-working signal from the resident. */
        val pcAwakeRecently: Boolean,
        /** The resident on the PC is enabled. */
        val residentEnabled: Boolean,
        /** The PC can be woken from home; offers [Alternative.WAKE_PC_FROM_HOME]. */
        val homeHelperAvailable: Boolean,
        /**
         * The language can be handled by a route that is not on the device; on-device
         * routes always can.
         */
        val takesModelWork: Boolean = false,
    )

    /** What stands between here and a remote translation. */
    enum class Blocker {
        NO_LANGUAGE_CHOSEN,
        /** The chosen language is not available for the selected route. */
        LANGUAGE_NOT_AVAILABLE_HERE,
        /** No account is signed in. */
        NOT_SIGNED_IN,
        GROUP_PAPER,
        STORAGE_CONSENT_MISSING,
        OFFLINE,
        PAPER_NOT_ON_PC,
        RESIDENT_OFF,
        /** The PC has not been awake recently: asleep or logged out. */
        PC_ASLEEP_OR_LOGGED_OUT,
    }

    /** A way out offered to the user. */
    enum class Alternative {
        TRANSLATE_HERE,
        CHOOSE_ANOTHER_LANGUAGE,
        SYSTEM_TRANSLATION_NOW,
        PAIR_ON_SAME_NETWORK,
        SIGN_IN,
        GIVE_STORAGE_CONSENT,
        SYNC_PAPER_ON_PC,
        ENABLE_RESIDENT_ON_PC,
        /** Offered only when a home helper is available. */
        WAKE_PC_FROM_HOME,
        SCHEDULE_PC_WAKE,
        LEAVE_REQUEST_FOR_LATER,
        GO_ONLINE,
    }

    data class State(
        val blocker: Blocker?,
        val alternatives: List<Alternative>,
    ) {
        /**
         * Readiness derives only from the blocker. The alternatives list plays no part.
         */
        val ready: Boolean get() = blocker == null
    }

    /**
     * Returns the first failing check in a fixed order: language, availability, online, sign-in,
     * library, consent, sync, resident, awake. Each result therefore names exactly one blocker,
     * even when several facts are false.
     */
    fun evaluate(facts: Facts): State {
        // The on-device route always models the language; other routes only when
        // the language takes model work.
        val modelsLanguage = facts.route == TranslationTarget.Route.ON_DEVICE ||
            facts.takesModelWork
        // Offered beside most later blockers.
        val bridge = buildList {
            // Translating on this device comes first.
            if (facts.canTranslateHere) add(Alternative.TRANSLATE_HERE)
            // Needs both: a reachable host for a language that cannot be modelled adds nothing
            // here, and that case is cut off at the availability check anyway.
            if (modelsLanguage && facts.pairedHostReachable) add(Alternative.PAIR_ON_SAME_NETWORK)
        }
        if (!facts.languageSelected) {
            // The bridge is left out here, so even a device that can translate locally is only
            // told to choose a language.
            return State(Blocker.NO_LANGUAGE_CHOSEN, listOf(Alternative.CHOOSE_ANOTHER_LANGUAGE))
        }
        // Ahead of the online and sign-in checks.
        if (!modelsLanguage) {
            return State(
                Blocker.LANGUAGE_NOT_AVAILABLE_HERE,
                listOf(Alternative.CHOOSE_ANOTHER_LANGUAGE, Alternative.SYSTEM_TRANSLATION_NOW),
            )
        }
        // Going offline masks every later blocker, so a signed-out user who is offline sees only
        // OFFLINE.
        if (!facts.online) {
            return State(
                Blocker.OFFLINE,
                bridge + Alternative.GO_ONLINE + Alternative.LEAVE_REQUEST_FOR_LATER,
            )
        }
        if (!facts.signedIn) {
            return State(Blocker.NOT_SIGNED_IN, bridge + Alternative.SIGN_IN)
        }
        // For a group paper with an empty bridge, the list is [SYSTEM_TRANSLATION_NOW]. With
        // TRANSLATE_HERE available, the list is just [TRANSLATE_HERE] and the system translator is
        // not offered.
        if (!facts.personalLibraryPaper) {
            // Falls back to the system translator when nothing else can be offered.
            return State(Blocker.GROUP_PAPER, bridge.ifEmpty { listOf(Alternative.SYSTEM_TRANSLATION_NOW) })
        }
        // Checked before the PC checks.
        if (!facts.storageConsentGiven) {
            return State(Blocker.STORAGE_CONSENT_MISSING, bridge + Alternative.GIVE_STORAGE_CONSENT)
        }
        if (!facts.paperSyncedToPc) {
            return State(Blocker.PAPER_NOT_ON_PC, bridge + Alternative.SYNC_PAPER_ON_PC)
        }
        if (!facts.residentEnabled) {
            return State(Blocker.RESIDENT_OFF, bridge + Alternative.ENABLE_RESIDENT_ON_PC)
        }
        if (!facts.pcAwakeRecently) {
            // Waking from home is offered first when a helper is available.
            return State(
                Blocker.PC_ASLEEP_OR_LOGGED_OUT,
                bridge + buildList {
                    if (facts.homeHelperAvailable) add(Alternative.WAKE_PC_FROM_HOME)
                    add(Alternative.SCHEDULE_PC_WAKE)
                    add(Alternative.LEAVE_REQUEST_FOR_LATER)
                },
            )
        }
        // A ready state always carries an empty alternatives list.
        return State(null, emptyList())
    }

    /**
     * Arguments are positional in field order, so reordering Facts silently changes this. Every
     * check in evaluate passes, giving State(null, []) with no bridge alternatives, since
     * canTranslateHere and pairedHostReachable are false. takesModelWork keeps its default false,
     * which is fine because the route is on-device.
     */
    fun ready(): Facts =
        Facts(true, TranslationTarget.Route.ON_DEVICE, false, true, false, true, true, true, true,
            true, true, true, false)
}
