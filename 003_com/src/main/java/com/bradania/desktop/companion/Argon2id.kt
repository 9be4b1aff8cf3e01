package com.bradania.desktop.companion

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/** Argon2id key derivation (RFC 9106, version 0x13), as ODF 1.3 packages use it. */
internal object Argon2id {
    /**
     * The [length]-byte key for [password] and [salt] after [iterations] passes over
     * [memoryKiB] KiB of memory in [lanes] lanes.
     */
    fun hash(password: ByteArray, salt: ByteArray, iterations: Int, memoryKiB: Int, lanes: Int, length: Int): ByteArray {
        val parameters = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(iterations)
            .withMemoryAsKB(memoryKiB)
            .withParallelism(lanes)
            .build()
        val out = ByteArray(length)
        Argon2BytesGenerator().apply { init(parameters) }.generateBytes(password, out)
        return out
    }
}
