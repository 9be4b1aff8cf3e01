/*
 * Wraps one transport push of the request bytes and wanted item keys as a suspending action.
 */
package com.bradania.zotero.translation

// Files this device's requests for the wanted items.
private class ExchangePushRequests(
    private val road: TranslationShareSync.Transport,
    private val exchange: TranslationShareSync.Exchange,
    private val requests: ByteArray,
    private val wants: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Nothing is caught here, so a failing push reaches the caller.
        road.pushRequests(
            exchange.deviceTag(),
            requests,
            wants,
        )
    }
}
