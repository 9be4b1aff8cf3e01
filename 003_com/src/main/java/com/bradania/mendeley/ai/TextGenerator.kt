package com.bradania.mendeley.ai

/** Completes a prompt made of a system and a user message. */
interface TextGenerator {

    val modelID: String

    /**
     * Suspends until the model returns the completed text.
     */
    suspend fun complete(system: String, user: String): String
}
