package com.bradania.mendeley.billing

import com.bradania.mendeley.observability.Analytics

/** The local-PDF import gate — raises the import paywall unless unlocked. */
fun Paywall.requireLocalImport(): Boolean =
    require(Analytics.PaywallGate.LOCAL_IMPORT, PaywallContext.LOCAL_IMPORT)
