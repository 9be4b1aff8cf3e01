package com.bradania.mendeley.billing

import android.content.Context
import com.bradania.desktop.family.DesktopFamilyFolder
import com.bradania.mendeley.family.FamilyCatalog
import com.bradania.mendeley.family.FamilyCodeStore
import com.bradania.mendeley.family.FamilyEdition
import com.bradania.mendeley.family.FamilyPrice
import com.bradania.mendeley.family.FamilyProofs
import com.bradania.mendeley.family.FamilyServer
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics

object BillingStore {

    /**
     * The product id and opening time in milliseconds of the checkout opened during this run. It
     * stays null until one is opened, and the report then says "none".
     */
    internal var openedCheckout: Pair<String, Long>? = null
    private lateinit var appContext: Context
    private lateinit var licenses: LicenseVault
    internal lateinit var deferred: DeferredPurchaseLedger

    // -- the family plan ----------------------------------------------------

    private val upgrade = StudentUpgradeEligibility()
    private var familyFolder: DesktopFamilyFolder? = null
    /**
     * A test seam, when present, replaces the stored code store, so tests never touch persisted
     * codes.
     */
    private val familyCodes: FamilyCodeStore = TestSeams.familyCodeStore()?.invoke()
        ?: StoredFamilyCodeStore()
    private val familyFlow = FamilyCodeFlow(familyCodes)

    enum class Busy {
        STARTING_TRIAL,
        OPENING_CHECKOUT,
        AWAITING_PURCHASE,
        RESTORING,
        SHARING,
    }

    enum class Problem {
        NEEDS_SIGN_IN,
        OFFLINE,
        TRIAL_FAILED,
        CHECKOUT_UNAVAILABLE,
        ALREADY_OWNED,
        BROWSER,
        NOT_CONFIRMED,
    }

    internal fun setFamilyFolder(folder: DesktopFamilyFolder?) { familyFolder = folder }

    /**
     * What the family option is worth right now. The rule itself lives in
     * FamilyPrice.offer; this supplies its inputs.
     */
    fun familyOffer(e: Entitlements = entitlements): FamilyPrice.Offer =
        FamilyPrice.offer(
            sellsFamilyPrice = FamilyEdition.sellsFamilyPrice,
            state = e.state,
            upgradeSource = upgrade.source,
            upgradeWording = upgrade.wording,
            route = FamilyPrice.Route.WEB,
            familyAlreadyOwned = false,
            hasPayer = hasPayer,
        )

    /** A licence from the family folder that vouches for this device, or null if there is
     *  none or reading it fails. */
    private fun deviceProof(): String? = try {
        // Licences of other owners in the folder win over this device's own owner licence. Any
        // throw while reading yields null, so a broken folder only loses this proof.
        familyFolder?.let { folder ->
            folder.otherOwnerLicenses(
                currentId = FamilyEdition.currentId,
                allIds = FamilyCatalog.bundled.map { it.id },
            ).firstOrNull() ?: folder.checkOwnerLicense()
        }
    } catch (_: Throwable) { null }

    internal fun familyProofs(
        bearerId: String,
        code: String? = familyCodes.current(),
    ): FamilyProofs = FamilyProofs.of(
        bearerId = bearerId,
        bradaniaId = BradaniaAccount.userId,
        bradaniaSession = BradaniaAccount.session?.token,
        deviceProof = deviceProof(),
        code = code,
    )

    /**
     * Checks the family plan for the payer, unless Pro is already purchased or there is
     * nothing worth checking with.
     */
    suspend fun checkFamily() {
        // Before the store is started, or when the edition does not sell the family price, the
        // call returns without doing anything.
        if (!::appContext.isInitialized || !FamilyEdition.sellsFamilyPrice) return
        // A purchased Pro makes the family price irrelevant, so no check is made.
        if (entitlements.state == Entitlements.State.Purchased) return
        val bearerId = payerId() ?: return
        val code = familyCodes.current()
        // Skips the family check entirely when there is no session, no stored code and no device
        // proof, since there is nothing to prove membership with.
        if (!FamilyPrice.worthChecking(BradaniaAccount.session != null, code != null, deviceProof() != null)) return
        familyFlow.check(code) { familyProofs(bearerId, code) }
    }

    /** Redeems a family code entered by the user. */
    suspend fun enterFamilyCode(raw: String): FamilyPrice.CodeOutcome = familyFlow.enter(
        raw,
        ::payerId,
    ) { bearerId, code -> familyProofs(bearerId, code) }

    /** The signed-in account that may issue a family code, if any. */
    val familyCodeIssuer: String?
        get() {
            // Before start no accounts can be read, so there is no issuer.
            if (!::appContext.isInitialized) return null
            // The active account first.
            val ordered = signedInAccounts().sortedByDescending { it == AccountStore.activeId }
            return FamilyPrice.codeIssuer(ordered, EntitlementServerCache.shared::entry)
        }

    suspend fun issueFamilyCode(): FamilyServer.IssuedCode? = familyFlow.issue(
        issuer = familyCodeIssuer,
        ask = { issuer ->
            EntitlementSource().issueFamilyCode(issuer).fold(
                onSuccess = { FamilyServer.issueResult(it) },
                onFailure = { e -> FamilyServer.issueResult(null, e is ServerError.Malformed) },
            )
        },
    )

    /**
     * Writes the app record to the family folder when asked, then the owner licence
     * covering this device's accounts.
     */
    fun syncFamilyFolder(writeApp: Boolean = false) {
        val folder = familyFolder ?: return
        // The licence vault is only available after start; until then the folder is left
        // untouched.
        if (!::licenses.isInitialized) return
        if (writeApp) folder.writeApp(FamilyEdition.currentId, "3.6.0")
        // The active account first.
        val ordered = identities().sortedByDescending { it == AccountStore.activeId }
        folder.syncOwner(FamilyEdition.currentId, licenses.ownerLicense(ordered))
    }

    val analyticsAccount: Analytics.Account
        get() {
            // This is true when the active account has stored tokens, and false when there is no
            // active account.
            val owned = AccountStore.activeId?.let { AccountStore.tokens(it) } != null
            return RightsHolder.analyticsAccount(owned, BradaniaAccount.session != null)
        }

    /** Builds Entitlements from the trial clock, the licences and the cached server answers. */
    internal fun resolve(): Entitlements {
        val t = TrialClock.observe()
        val server = EntitlementServerCache.shared
        val profiles = identities()
        // Pro from a licence held by any of the accounts.
        val desktopHolds = profiles.any { licenses.holdsPro(it) }
        // Pro from a cached server answer that still holds now.
        val serverPro = profiles.any { id -> server.entry(id)?.let { EntitlementCachePolicy.proHolds(it, t.now) } == true }
        val merged = server.merged(t.now)
        // Either source grants Pro. The merged server answer contributes only the trial start.
        val pro = desktopHolds || serverPro
        return Entitlements(merged.trialStartedAtMillis, pro, t.wasRolledBack, t.now)
    }

    // -- status -------------------------------------------------------------

    /** Plain-text billing status: counts, states, and how long ago this run's checkout
     *  was opened. */
    fun reportLines(now: Long): List<String> {
        // Without the licence vault nothing can be counted, so the report is a single line.
        if (!::licenses.isInitialized) return listOf("not started")
        val server = EntitlementServerCache.shared
        val ids = identities()
        val answered = ids.mapNotNull { server.entry(it) }
        val merged = server.merged(now)
        val sources = answered.filter { it.proOwned }
            .mapNotNull { it.proSource }.distinct().sorted()
        // An active trial is printed as its own value. Other states print only their class name.
        val state = when (val s = entitlements.state) {
            is Entitlements.State.TrialActive -> s
            else -> s::class.simpleName
        }
        return buildList {
            add("state: $state")
            add("accounts: ${ids.size} · signed in ${signedInAccounts().size} · answered ${answered.size}")
            add("licence: pro ${yesNo(ids.any { licenses.holdsPro(it) })}")
            add("server: pro ${yesNo(merged.ownsPro)}${if (sources.isEmpty()) "" else " (${sources.joinToString()})"} · trial ${yesNo(merged.trialStartedAtMillis != null)}")
            add("checkout this run: " + (openedCheckout?.let { (productId, openedAt) ->
                val minutes = (now - openedAt) / 60_000
                "opened $minutes min ago, " + if (productId in deferred.entries()) "not seen to land" else "landed"
            } ?: "none"))
            add("waiting: ${busy?.name?.lowercase() ?: "no"} · problem ${problem?.name?.lowercase() ?: "none"}")
        }
    }
}
