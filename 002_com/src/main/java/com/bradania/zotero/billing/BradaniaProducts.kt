package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition

/**
 * The Paddle products Bradania sells.
 */
object BradaniaProducts {
  /**
   * The Pro product on this edition — see [BradaniaEdition].
   */
  val PRO: String get() = BradaniaEdition.current.proProductId

  /**
   * The Paddle track's id.
   */
  const val PADDLE_PRO = "pri_YOUR_PADDLE_PRICE_ID"
}
