package com.bradania.mendeley.billing

object BillingStore {
    /**
     * The token source for one account, plus an optional refresher that yields a new
     * token once the current one has been refused. Null when there is no refresher.
     */
    private class Bearer(
        val token: suspend () -> String,
        val refreshed: (suspend () -> String)?
    )

    /**
     * Thrown when a token without a refresher is refused for the account signed in
     * here, and that token is not this device's current session.
     */
    private class OlderSessionRefused : Exception()

    /**
     * Runs [body] with a token for the source account and one for the target account.
     * A refused target token ([DesktopEntitlementClient.ShareTargetUnauthorized]) or a
     * refused source token ([EntitlementServer.Failure.Unauthorized]) is refreshed and
     * the call is run again, at most once per side. Without a refresher, or after that
     * side's one refresh, the failure is rethrown.
     */
    private suspend fun <T> withTokens(
        sourceId: String,
        targetId: String,
        body: suspend (sourceToken: String, targetToken: String) -> T
    ): T {
        val source = bearerOf(sourceId)
        val target = bearerOf(targetId)
        /**
         * Both tokens are fetched before the first call. A failure from either token source
         * propagates before body runs.
         */
        var sourceToken = source.token()
        var targetToken = target.token()
        var sourceRefreshed = false
        var targetRefreshed = false

        /**
         * Each side's refresh flag makes the loop end: a second refusal from the same side is
         * rethrown, so at most three calls of body run in all.
         */
        while (true) {
            try {
                return body(sourceToken, targetToken)
            } catch (rejected: DesktopEntitlementClient.ShareTargetUnauthorized) {
                // A refused target token only triggers a target refresh. The source token is kept,
                // so a source that already refreshed stays refreshed.
                val refresh = target.refreshed ?: throw rejected
                if (targetRefreshed) throw rejected
                targetRefreshed = true
                targetToken = refresh()
            } catch (rejected: EntitlementServer.Failure.Unauthorized) {
                val refresh = source.refreshed ?: throw rejected
                if (sourceRefreshed) throw rejected
                sourceRefreshed = true
                sourceToken = refresh()
            }
        }
    }

    /**
     * Runs [body] with the account's current token. If the server refuses it, the call
     * is run once more with a refreshed token. Without a refresher the failure is
     * rethrown, or [OlderSessionRefused] is thrown when the account is the one signed
     * in here but the refused token is not this device's session.
     */
    private suspend fun <T> withToken(accountId: String, body: suspend (token: String) -> T): T {
        val bearer = bearerOf(accountId)
        val token = bearer.token()

        return try {
            body(token)
        } catch (rejected: EntitlementServer.Failure.Unauthorized) {
            // Only a refused token without a refresher can turn into OlderSessionRefused. A
            // refused refreshed token is rethrown unchanged from the second body call.
            val refresh = bearer.refreshed ?: throw (
                if (
                    BradaniaAccount.userId == accountId && !EmailSignIn.isSessionHere(token)
                ) OlderSessionRefused() else rejected
            )
            // This second call is not guarded, so a second refusal propagates to the caller.
            body(refresh())
        }
    }

    /** Formats a flag as "yes" or "no" for report lines. */
    private fun reportLinesYesNo(value: Boolean): String = if (value) "yes" else "no"
}
