/*
 * Picks which account purchased rights belong to and which account kind analytics reports, and
 * both prefer a Mendeley account over an email account. For example, payer(null, "e1") gives "e1",
 * and payer(null, null) gives null.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.observability.Analytics

/**
 * Decides which account holds purchased rights.
 */
object RightsHolder {
    /**
     * The account a purchase is made for: the Mendeley account when there is one,
     * otherwise the email account.
     */
    fun payer(mendeleyAccountId: String?, emailAccountId: String?): String? = mendeleyAccountId ?: emailAccountId

    /** The kind of account reported to analytics. */
    fun analyticsAccount(mendeleySignedIn: Boolean, emailAccount: Boolean): Analytics.Account = when {
        // A Mendeley sign-in wins even when an email account also exists, matching the order used
        // by payer.
        mendeleySignedIn -> Analytics.Account.MENDELEY
        // An email account without a Mendeley sign-in is reported as BRADANIA.
        emailAccount -> Analytics.Account.BRADANIA
        else -> Analytics.Account.NONE
    }
}
