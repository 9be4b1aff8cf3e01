package com.bradania.mendeley.billing

import android.content.Context
import android.util.Log
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics

object BillingStore {

    private lateinit var appContext: Context

    /** Shares the source account's purchase with the target account. Both accounts must
     *  hold a key; otherwise the outcome is [ShareOutcome.NEEDS_SIGN_IN]. */
    suspend fun share(sourceId: String, targetId: String): ShareOutcome {
        // Clears the previous problem and outcome first, so observers never see a stale result
        // while this share runs.
        setProblem(null)
        setShareOutcome(null)
        // Checked before any network call, so an account without a key never reaches the server
        // and no busy state is shown.
        if (!holdsKey(sourceId) || !holdsKey(targetId)) {
            setShareOutcome(ShareOutcome.NEEDS_SIGN_IN)
            return ShareOutcome.NEEDS_SIGN_IN
        }
        setBusy(Busy.SHARING)
        val outcome = try {
            val answer = withTokens(sourceId, targetId) { sourceToken, targetToken ->
                DesktopEntitlementClient.shareLicense(
                    targetToken = targetToken,
                    sourceToken = sourceToken,
                )
            }
            adoptAnswer(targetId, answer)
            // Refresh the source account's entitlement after the share.
            syncAccounts(listOf(sourceId))
            Analytics.accountChanged(Analytics.AccountAction.PURCHASE_SHARED, AccountStore.accounts.size)
            ShareOutcome.SHARED
        } catch (e: EntitlementServer.Failure.Rejected) {
            // Refresh both accounts before mapping the rejection code.
            syncAccounts(listOf(sourceId, targetId))
            // Codes other than the two listed all map to NOT_SHAREABLE, so a new server code
            // degrades to that outcome.
            when (e.code) {
                "receipt_shared_limit" -> ShareOutcome.LIMIT_REACHED
                "already_owned" -> ShareOutcome.ALREADY_OWNED
                else -> ShareOutcome.NOT_SHAREABLE
            }
        } catch (e: DesktopEntitlementClient.ShareTargetUnauthorized) {
            ShareOutcome.NEEDS_SIGN_IN
        } catch (e: EntitlementServer.Failure.Unauthorized) {
            ShareOutcome.NEEDS_SIGN_IN
        } catch (e: Exception) {
            Log.w("BradaniaBilling", "share ${e::class.simpleName}")
            ShareOutcome.OFFLINE
        } finally {
            setBusy(null)
        }
        setShareOutcome(outcome)
        return outcome
    }

    /** How to obtain an account's access token, and optionally how to force a fresh one. */
    private class Bearer(val token: suspend () -> String?, val refreshed: (suspend () -> String?)?)

    private fun bearerOf(accountId: String): Bearer {
        /**
         * A session is used only when it belongs to this account; otherwise the account's stored
         * client tokens are used.
         */
        val session = BradaniaAccount.session?.takeIf { it.userId == accountId }
        /**
         * Session tokens offer no forced refresh, so refreshed stays null.
         */
        if (session != null) return Bearer(
            token = { BradaniaAccount.validToken(session) },
            refreshed = null,
        )
        val client = MendeleyClient(appContext, accountId)
        return Bearer(token = client::validAccessToken, refreshed = client::forceRefreshAccessToken)
    }

    enum class Busy { STARTING_TRIAL, OPENING_CHECKOUT, AWAITING_PURCHASE, RESTORING, SHARING }
    enum class ShareOutcome { SHARED, LIMIT_REACHED, ALREADY_OWNED, NOT_SHAREABLE, NEEDS_SIGN_IN, OFFLINE }
}
