package com.bradania.desktop.handwriting

/**
 * The self-check's handwriting lines: what [HandwritingEngine.status] answers when asked afresh,
 * and, for a ready engine, whether a synthetic word written as ink reads back.
 */
object HandwritingProbe {
    private const val WORD = "hello"

    suspend fun lines(engine: HandwritingEngine): List<Pair<String, String>> =
        when (val status = engine.status(refresh = true)) {
            EngineStatus.NotWindows -> listOf("handwriting" to "not on this platform")
            is EngineStatus.Unavailable ->
                listOf("handwriting" to "FAILED ${status.reason.name.lowercase()}: ${status.detail}")
            is EngineStatus.Ready -> {
                val recognizer = status.textRecognizers.firstOrNull()
                val read = recognizer?.let { engine.readLine(it, SyntheticInk.word(WORD), 5) }
                listOf(
                    "handwriting" to "ready (${status.binding}), ${status.textRecognizers.size} of ${status.recognizers.size} recognizers read text",
                    "handwriting read" to when {
                        recognizer == null -> "FAILED: no text recognizer"
                        read == null -> "FAILED: no reading"
                        read.any { it.trim().equals(WORD, ignoreCase = true) } -> "ok"
                        else -> "FAILED: read \"${read.firstOrNull().orEmpty().take(40)}\""
                    },
                )
            }
        }
}
