package com.bradania.mendeley.billing

/**
 * Product ids shared by the billing code; PRO identifies the one Pro purchase.
 */
object BradaniaProducts {
    // Product id of the Pro purchase.
    const val PRO = "com.bradania.mendeley.pro"
}
