/*
 * Pure decision functions for the family price: every fact comes in as an argument and no state is
 * held. sourceOf turns a family server answer into an upgrade source, and wordingOf turns that
 * source into chip wording. offer combines the source and wording with the purchase state into
 * what is shown. worthChecking decides whether the server is asked at all, and codeIssuer decides
 * which account may issue codes.
 */
package com.bradania.mendeley.family

import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.billing.EntitlementServerCache
import com.bradania.mendeley.billing.StudentUpgradeEligibility

/**
 * The rules of the family price: when it is worth asking the family server, what the chip says,
 * who may issue a family code and what the family option is worth right now.
 */
object FamilyPrice {
    /** Where the family price is bought. */
    enum class Route { WEB }

    /** The chip wording for the family price. */
    enum class Wording {
        /** A student purchase on the account. */
        STUDENT,

        /** Another Bradania app of the family on this device or account. */
        FAMILY,

        /** A family code that a member entered. */
        CODE,
    }

    /** How an entered family code turned out. */
    enum class CodeOutcome {
        ACCEPTED,
        REJECTED,
        INVALID,
        NEEDS_SIGN_IN,
        OFFLINE,
    }

    /** What the family option is worth: offered or not, with its wording and route. */
    data class Offer(val offered: Boolean, val wording: Wording?, val route: Route)

    /**
     * The family option is offered only where this edition sells it, Pro is not purchased, the
     * upgrade gate found a source, the family is not already owned and there is a payer.
     */
    fun offer(
        sellsFamilyPrice: Boolean,
        state: Entitlements.State,
        upgradeSource: StudentUpgradeEligibility.Source?,
        upgradeWording: Wording?,
        route: Route,
        familyAlreadyOwned: Boolean,
        hasPayer: Boolean,
    ): Offer {
        /**
         * All five conditions must hold; a missing payer alone, or a family already owned, is
         * enough to make the option not offered.
         */
        val offered = sellsFamilyPrice && state != Entitlements.State.Purchased &&
            upgradeSource != null && !familyAlreadyOwned && hasPayer
        /**
         * The wording is dropped when nothing is offered, while the route is passed through either
         * way.
         */
        return Offer(offered, upgradeWording.takeIf { offered }, route)
    }

    /** A check is worth making only with something to prove membership with. */
    fun worthChecking(hasSession: Boolean, hasCode: Boolean, hasDeviceProof: Boolean): Boolean =
        hasSession || hasCode || hasDeviceProof

    /** The upgrade source an eligible family answer grants; none for an ineligible one. */
    fun sourceOf(answer: FamilyAnswer): StudentUpgradeEligibility.Source? = when {
        // An ineligible answer grants no source, whatever its reason says.
        !answer.eligible -> null
        // The reason is matched against each source's wire string; any other reason on an eligible
        // answer, including one not known here, falls through to FAMILY.
        answer.reason == StudentUpgradeEligibility.Source.CODE.wire -> StudentUpgradeEligibility.Source.CODE
        answer.reason == StudentUpgradeEligibility.Source.DEVICE.wire -> StudentUpgradeEligibility.Source.DEVICE
        else -> StudentUpgradeEligibility.Source.FAMILY
    }

    /** The wording for [source]; none without a source. */
    fun wordingOf(source: StudentUpgradeEligibility.Source?, answer: FamilyAnswer?): Wording? = when (source) {
        null -> null
        StudentUpgradeEligibility.Source.ACCOUNT, StudentUpgradeEligibility.Source.DEBUG -> Wording.STUDENT
        StudentUpgradeEligibility.Source.CODE -> Wording.CODE
        // DEVICE always gets FAMILY wording, but FAMILY gets it only with an eligible answer, so
        // wordingOf(FAMILY, null) is null. codeIssuer depends on the caller's order: the first
        // account in the list with a cached Pro ownership wins.
        StudentUpgradeEligibility.Source.DEVICE, StudentUpgradeEligibility.Source.FAMILY ->
            if (answer?.eligible == true || source == StudentUpgradeEligibility.Source.DEVICE) Wording.FAMILY else null
    }

    /** The first of [ordered] whose cached server answer owns Pro: a payer may issue codes. */
    fun codeIssuer(ordered: List<String>, entry: (String) -> EntitlementServerCache.Entry?): String? =
        ordered.firstOrNull { entry(it)?.proOwned == true }
}
