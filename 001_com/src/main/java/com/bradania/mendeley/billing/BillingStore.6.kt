package com.bradania.mendeley.billing

import android.util.Log
import com.bradania.mendeley.observability.Analytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object BillingStore {

    private const val TAG = "BradaniaBilling"

    /** How often, and for how long, a purchase confirmation is polled for. */
    private var purchasePoll = PurchasePoll()

    internal var client: DesktopEntitlementClient

    /** What is in the middle of being done. */
    enum class Busy {
        STARTING_TRIAL,
        /** A checkout has been requested and not opened yet. */
        OPENING_CHECKOUT,
        /** The confirmation of a purchase is being watched for. */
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

    // MARK: - Purchase

    private suspend fun openCheckout(
        accountId: String?,
        label: String,
        onOpened: () -> Unit,
        onRejected: (String, EntitlementServer.Failure.Rejected) -> Unit,
        request: suspend (String) -> DesktopEntitlementClient.Checkout,
    ) {
        // Without an account, busy is never set. The early return happens outside the try, so the
        // finally block does not run.
        val id = accountId ?: run {
            problem = Problem.NEEDS_SIGN_IN
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.UNSIGNED,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
            return
        }
        busy = Busy.OPENING_CHECKOUT
        try {
            // Once requested, the checkout is opened even if the caller is cancelled.
            withContext(NonCancellable) {
                request(id)
                onOpened()
            }
            busy = Busy.AWAITING_PURCHASE
            // The poll settings are read once, so a change made mid-wait does not alter this loop.
            val poll = purchasePoll
            val started = System.currentTimeMillis()
            // Poll until Pro shows up, the limit runs out or the wait is abandoned.
            while (busy == Busy.AWAITING_PURCHASE && System.currentTimeMillis() - started < poll.limitMillis) {
                delay(poll.intervalMillis)
                // A failed query is dropped and polling continues. The time it took still counts
                // against the limit.
                val answer = runCatching { withToken(id) { client.query(it) } }.getOrNull() ?: continue
                adoptAnswer(id, answer)
                if (answer.snapshot.proOwned) {
                    adopt(resolve())
                    break
                }
            }
            // NOT_CONFIRMED is reported only when the wait ran out on its own. An abandoned wait
            // or a confirmed Pro does not report it.
            if (busy == Busy.AWAITING_PURCHASE && !entitlements.ownsPro) {
                problem = Problem.NOT_CONFIRMED
            }
        } catch (e: CancellationException) {
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.CANCELLED,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
            throw e
        } catch (e: EntitlementServer.Failure.Rejected) {
            problem = if (e.code == "already_owned") Problem.ALREADY_OWNED else Problem.CHECKOUT_UNAVAILABLE
            if (e.code == "already_owned") {
                sync()
            }
            Log.w(TAG, "$label rejected ${e.status} ${e.code} ${e.reason ?: ""}")
            onRejected(id, e)
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.UNKNOWN,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
        } catch (e: EntitlementServer.Failure) {
            // A turned-away account counts as signed out, even when it is also unavailable.
            problem = when {
                turnedAway(id, e) -> Problem.NEEDS_SIGN_IN
                e is EntitlementServer.Failure.Unavailable -> Problem.OFFLINE
                else -> Problem.CHECKOUT_UNAVAILABLE
            }
            Analytics.purchaseFailed(
                "pro",
                Analytics.FailureReason.NOT_CONFIGURED,
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
        } catch (e: Exception) {
            problem = Problem.OFFLINE
            Analytics.purchaseFailed(
                "pro",
                Analytics.classify(e),
                "pri_01m2r6nw8mqb422ma4attbpkat",
                Paywall.gate,
            )
        } finally {
            // Runs on every exit, including cancellation, so busy is never left stuck.
            busy = null
        }
    }
}
