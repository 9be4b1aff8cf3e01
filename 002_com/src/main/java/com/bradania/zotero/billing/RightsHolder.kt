package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/**
 * Decides which account holds purchased rights.
 */
object RightsHolder {
  /**
   * The account a purchase is made for: the Zotero account when there is one,
   * otherwise the email account.
   */
  fun payer(zoteroAccountId: String?, emailAccountId: String?): String? = zoteroAccountId ?: emailAccountId

  /** The kind of account reported to analytics. */
  fun analyticsAccount(zoteroSignedIn: Boolean, emailAccount: Boolean): Analytics.Account = when {
    // A Zotero sign-in wins even when an email account also exists, matching the order used by
    // payer.
    zoteroSignedIn -> Analytics.Account.ZOTERO
    emailAccount -> Analytics.Account.BRADANIA
    else -> Analytics.Account.NONE
  }
}
