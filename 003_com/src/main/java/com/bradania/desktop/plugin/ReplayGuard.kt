package com.bradania.desktop.plugin

/**
 * Reject a sealed message this peer has already seen from the same device, judged by the
 * leading nonce bytes of the message.
 */
class ReplayGuard(private val perDevice: Int = PER_DEVICE) {
    private val seen = HashMap<String, LinkedHashSet<String>>()

    @Synchronized
    fun firstTime(device: String, sealed: ByteArray): Boolean {
        // Anything shorter than a 12-byte nonce is refused outright rather than tracked.
        if (sealed.size < 12) return false
        val nonce = sealed.copyOf(12).joinToString("") { "%02x".format(it) }
        val mine = seen.getOrPut(device) { LinkedHashSet() }
        // A repeat is refused without refreshing its place, so order stays by first sight.
        if (!mine.add(nonce)) return false
        // Insertion order makes first() the oldest nonce, so only the oldest is dropped.
        if (mine.size > perDevice) mine.remove(mine.first())
        return true
    }

    companion object {
        /** How many nonces are remembered per device; past that the oldest is forgotten. */
        const val PER_DEVICE = 4096
    }
}
