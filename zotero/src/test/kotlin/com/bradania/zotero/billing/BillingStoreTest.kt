package com.bradania.zotero.billing

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.stubs.StandIns
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroOAuth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * BillingStore as Main starts it (AppPrefs, AccountStore, then BillingStore.init) with a Zotero account
 * signed in by key, against the billing stand-in that answers as an account that bought nothing.
 */
class BillingStoreTest {
    /**
     * Seal and open return their input unchanged, so the temporary profile stores preferences as
     * plain text.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    @Test
    fun theHourlyRefreshAgainstAnUnpaidAccountKeepsTheGateLockedAndTheServersTrialDecides(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = Context(Files.createTempDirectory("billing").toFile(), plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        val (credentials, _) = ZoteroOAuth.signInWithKey(stubs.zotero.apiKey, ZoteroOAuth::keyInfo)
        AccountStore.upsert(credentials)
        // Init comes last because it reads the preferences and the account that the lines above
        // set up.
        BillingStore.init(context)

        // What Main's entitlement tick runs every hour.
        BillingStore.syncIfStale()
        assertNull(BillingStore.problem)
        // The middle dot separates the counts: one account, one signed in, and one whose
        // entitlement request was answered.
        assertTrue("accounts: 1 \u00B7 signed in 1 \u00B7 answered 1" in BillingStore.reportLines())
        assertEquals(Entitlements.State.TrialAvailable, BillingStore.entitlements.state)

        // The gate the app uses offers the trial and stays shut.
        assertFalse(Paywall.require(Analytics.PaywallGate.SEND_NOTES))
        // Require returns false and records why: with a trial still available, the context is the
        // trial offer.
        assertEquals(PaywallContext.TRIAL_OFFER, Paywall.context)
        Paywall.dismiss()

        // The stand-in grants no trial: the claim fails and the gate stays shut.
        BillingStore.startTrial()
        assertEquals(BillingStore.Problem.TRIAL_FAILED, BillingStore.problem)
        assertFalse(Paywall.require(Analytics.PaywallGate.SEND_NOTES))
        Paywall.dismiss()

        // A trial the server grants opens the gate at once; when it has lapsed the wall rises.
        fun trialStarted(daysAgo: Long) = stubs.billing.unpaid(credentials.userId)
            .put("trial", JSONObject().put("startedAt", Instant.now().minusSeconds(daysAgo * 86_400L).toString()))
        try {
            stubs.billing.answerWith(trialStarted(0))
            BillingStore.startTrial()
            assertIs<Entitlements.State.TrialActive>(BillingStore.entitlements.state)
            assertTrue(Paywall.require(Analytics.PaywallGate.SEND_NOTES))

            // Fifteen days back is far enough for the state to read TrialExpired, and sync picks
            // the new answer up without a new claim.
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
}
