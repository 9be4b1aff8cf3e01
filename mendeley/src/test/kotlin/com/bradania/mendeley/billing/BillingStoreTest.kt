package com.bradania.mendeley.billing

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * BillingStore as Main starts it (AppPrefs, AccountStore, then BillingStore.init) with a Mendeley account
 * signed in, against the billing stand-in that answers as an account that bought nothing.
 */
class BillingStoreTest {
    /**
     * seal and open are identity functions, so preferences are stored exactly as written.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    private val stubs = StandIns.shared().also { it.applyProperties() }

    private suspend fun startSignedIn() {
        val dir = Files.createTempDirectory("billing").toFile()
        // Each start gets its own family directory, so state from one test does not carry into the
        // other.
        System.setProperty("bradania.familyDir", dir.resolve("family").path)
        val context = Context(dir, plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
    }

    @Test
    fun theHourlyRefreshAgainstAnUnpaidAccountKeepsTheGateLockedAndTheServersTrialDecides(): Unit = runBlocking {
        startSignedIn()
        // What Main's entitlement tick runs every hour.
        BillingStore.syncIfStale()
        assertNull(BillingStore.problem)
        // One account known, one signed in, and one answered by the billing server after the
        // refresh.
        assertTrue("accounts: 1 · signed in 1 · answered 1" in BillingStore.reportLines(System.currentTimeMillis()))
        assertEquals(Entitlements.State.TrialAvailable, BillingStore.entitlements.state)

        // The gate the app uses offers the trial and stays shut.
        assertFalse(Paywall.require(Analytics.PaywallGate.SEND_NOTES))
        assertEquals(PaywallContext.TRIAL_OFFER, Paywall.context)
        Paywall.dismiss()

        // The stand-in grants no trial: the claim fails and the gate stays shut.
        BillingStore.startTrial()
        assertEquals(BillingStore.Problem.TRIAL_FAILED, BillingStore.problem)
        assertFalse(Paywall.require(Analytics.PaywallGate.SEND_NOTES))
        Paywall.dismiss()

        // A trial the server reports runs fourteen days from its start; when it lapses the wall rises.
        fun trialStarted(daysAgo: Long) = stubs.billing.unpaid(AccountStore.activeId!!)
            .put("trial", JSONObject().put("startedAt", Instant.now().minusSeconds(daysAgo * 86_400L).toString()))
        try {
            stubs.billing.answerWith(trialStarted(13))
            BillingStore.sync()
            // Started 13 days ago out of fourteen leaves one day, so TrialActive(1), and the gate
            // opens.
            assertEquals(Entitlements.State.TrialActive(1), BillingStore.entitlements.state)
            assertTrue(Paywall.require(Analytics.PaywallGate.SEND_NOTES))

            // At 15 days the fourteen are used up: TrialExpired, with the expired context on the
            // paywall.
            stubs.billing.answerWith(trialStarted(15))
            BillingStore.sync()
            assertEquals(Entitlements.State.TrialExpired, BillingStore.entitlements.state)
            assertEquals(PaywallContext.TRIAL_EXPIRED, Paywall.context)
            assertFalse(Paywall.require(Analytics.PaywallGate.SEND_NOTES))
            Paywall.dismiss()
        } finally {
            stubs.billing.answerUnpaid()
        }
    }

    @Test
    fun aRestoreThatFoundNothingIsForgottenWhenTheAccountSignsOut(): Unit = runBlocking {
        startSignedIn()
        assertEquals(BillingStore.RestoreOutcome.NOTHING_TO_RESTORE, BillingStore.restoreWithOutcome())
        // What AppSession.signOut hands the billing store.
        BillingStore.forget(AccountStore.activeId!!)
        assertNull(BillingStore.restoreOutcome)
    }
}
