/*
 * Plays a document aloud one sentence at a time and lets the reader pause, resume, skip and change
 * speed. start builds the sentence queue from the blocks through ReadAloudScript, then speak hands
 * each sentence to the voice. The voice's finish callback moves playback on to the next sentence.
 * Every utterance gets a fresh token, and a finish report counts only if its token is still
 * current, so reports from stopped utterances are ignored. start must run before any navigation
 * call, since every other call needs a held sentence, and release ends the session and frees the
 * voice.
 */
package com.bradania.mendeley.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Mutable playback brain for Read aloud: Idle / Playing / Paused over an ordered
 * sentence queue, driving a [ReadAloudVoice] and tracking [current]
 * so the reader can follow along and highlight the sentence in the document.
 *
 * [state], [current] and [rate] are snapshot state, so the player panel and the
 * per-block highlight recompose as they change.
 */
class ReadAloudController(
    private val voice: ReadAloudVoice,
    initialRate: Float = 1f,
    private val onRateChange: (Float) -> Unit = {},
) {
    enum class State { IDLE, PLAYING, PAUSED }

    var state: State by mutableStateOf(State.IDLE)
        private set

    /** The sentence currently held (playing or paused), or null when idle. */
    var current: ReadAloudSentence? by mutableStateOf(null)
        private set

    /** Speech-rate multiplier; an initial rate outside [RATE_CHOICES] falls back to 1. */
    var rate: Float by mutableFloatStateOf(if (initialRate in RATE_CHOICES) initialRate else 1f)
        private set

    /** The spoken queue built from the most recently started blocks. */
    var sentences: List<ReadAloudSentence> = emptyList()
        private set

    /** Document-level fallback language for sentences with no per-span tag. */
    private var documentLanguage: String? = null

    // The block ids the cached sentences were built from. Only the list of ids is compared, so
    // blocks with the same ids reuse the cached sentences.
    private var scriptKey: List<String> = emptyList()
    // The token of the utterance whose finish may advance playback, or null when no finish should
    // count.
    private var speakingToken: Int? = null
    // Goes up once for each speak and is never reset, so no two utterances share a token.
    private var nextToken = 0

    init {
        // Sets the voice's single finish callback, replacing any callback set before.
        voice.onFinish = { token, completed -> finished(token, completed) }
    }

    val isActive: Boolean get() = state != State.IDLE

    /**
     * Begin reading from the active reader position: the caret/selection's sentence
     * when known, else the start of [fromBlockId]. The sentence list is cached and
     * reused while started over the same [blocks]; [locale] is passed on when the
     * sentences are built.
     * Returns false (and stays idle) when there is nothing to say.
     */
    fun start(
        blocks: List<ReadAloudBlock>,
        fromBlockId: String? = null,
        selection: Pair<String, Int>? = null,
        locale: Locale = Locale.getDefault(),
    ): Boolean {
        stopSpeaking()
        val key = blocks.map { it.id }
        // A different id list or an empty cache forces a rebuild. Starting again over the same ids
        // reuses the existing sentences.
        if (key != scriptKey || sentences.isEmpty()) {
            scriptKey = key
            val raw = ReadAloudScript.sentences(blocks, locale)
            documentLanguage = ReadAloudScript.dominantLanguage(raw)
            val tagged = ReadAloudScript.assignLanguages(raw, documentLanguage)
            // The steps run in order: split into sentences, pick the dominant language, tag each
            // sentence using that as the fallback, then add the Japanese readings.
            sentences = ReadAloudScript.withJapaneseReadings(tagged, documentLanguage)
        }
        if (sentences.isEmpty()) return false

        speak(indexForStart(blocks, fromBlockId, selection))
        return true
    }

    fun togglePause() {
        when (state) {
            State.PLAYING -> { stopSpeaking(); state = State.PAUSED }
            // Resuming speaks the held sentence again from its beginning, not from mid-sentence.
            State.PAUSED -> current?.let { speak(it.index) }
            State.IDLE -> Unit
        }
    }

    fun nextSentence() = skip(1)

    fun previousSentence() = skip(-1)

    fun nextParagraph() {
        val pos = current ?: return
        // Depends on each sentence's index equalling its position in the list. At index 3, the
        // search starts from index 4 for the first later paragraph.
        val target = sentences
            .drop(pos.index + 1)
            .firstOrNull { it.paragraph > pos.paragraph }
        target?.let { speak(it.index) }
    }

    fun previousParagraph() {
        val pos = current ?: return
        val paragraphStart = sentences.indexOfFirst { it.paragraph == pos.paragraph }
            .takeIf { it >= 0 } ?: pos.index
        // At a paragraph's first sentence, jump to the start of the previous paragraph. Otherwise
        // rewind to the start of this one. For example, if paragraph 2 covers indices 4–6, index 5
        // goes to 4, and index 4 goes to the first sentence of paragraph 1. At index 0 nothing
        // happens.
        val target = if (paragraphStart >= pos.index) {
            sentences.getOrNull(paragraphStart - 1)?.let { prev ->
                sentences.indexOfFirst { it.paragraph == prev.paragraph }
            } ?: return
        } else paragraphStart
        speak(target)
    }

    fun changeRate(value: Float) {
        rate = value
        onRateChange(value)
        // Restarts the held sentence so the new rate takes effect at once; while paused, it is
        // used on resume.
        if (state == State.PLAYING) current?.let { speak(it.index) }
    }

    /**
     * Pause because the reader is being interrupted, keeping the current position.
     * No-op when not playing, so a paused session is left as it was.
     */
    fun interrupt() {
        if (state != State.PLAYING) return
        stopSpeaking()
        state = State.PAUSED
    }

    /** Silence and return to Idle, clearing the follow position. */
    fun stop() {
        // Avoids calling voice.stop when nothing is held.
        if (state == State.IDLE && current == null) return
        stopSpeaking()
        state = State.IDLE
        current = null
    }

    fun release() {
        stop()
        voice.release()
    }

    private fun skip(delta: Int) {
        val pos = current ?: return
        val target = pos.index + delta
        if (target in sentences.indices) speak(target)
    }

    /** Speaks the sentence at [index]; past either end it stops cleanly to Idle. */
    private fun speak(index: Int) {
        // An index outside the queue ends the session instead of throwing.
        val sentence = sentences.getOrNull(index) ?: return stop()
        stopSpeaking()
        nextToken += 1
        // Set before voice.speak, so a finish report that arrives even during that call can be
        // matched.
        speakingToken = nextToken
        current = sentence
        state = State.PLAYING
        // A sentence with no language tag uses the document language, which may itself be null.
        voice.speak(sentence.spoken, sentence.language ?: documentLanguage, rate, nextToken)
    }

    private fun stopSpeaking() {
        // Invalidate before silencing, so a callback the engine fires during stop()
        // cannot auto-advance.
        speakingToken = null
        voice.stop()
    }

    private fun finished(token: Int, completed: Boolean) {
        // Drops reports from earlier utterances and any report that arrives while paused or idle.
        if (token != speakingToken || state != State.PLAYING) return
        val pos = current ?: return
        if (!completed) {
            // Interrupted or errored mid-utterance: hold the place and wait for the user
            // to resume.
            speakingToken = null
            state = State.PAUSED
            return
        }
        // After the last sentence, playback goes to Idle and clears current.
        if (pos.index + 1 < sentences.size) speak(pos.index + 1) else stop()
    }

    /**
     * Start at the caret/selection's sentence when known, else the first queued sentence
     * at or after [fromBlockId]. The selection takes precedence.
     */
    private fun indexForStart(
        blocks: List<ReadAloudBlock>,
        fromBlockId: String?,
        selection: Pair<String, Int>?,
    ): Int {
        if (selection != null) {
            val (blockId, char) = selection
            // The span range includes its end, so a caret just after a span's last character still
            // matches it.
            sentences.firstOrNull { sentence ->
                sentence.spans.any { it.blockId == blockId && char in it.start..it.end }
            }?.let { return it.index }
        }
        if (fromBlockId != null) {
            val startPos = blocks.indexOfFirst { it.id == fromBlockId }
            // An unknown start block falls back to the first sentence.
            if (startPos < 0) return 0
            val blockOrder = blocks.withIndex().associate { (i, b) -> b.id to i }
            val match = sentences.firstOrNull {
                (blockOrder[it.firstBlockId] ?: 0) >= startPos
            }
            return match?.index ?: 0
        }
        return 0
    }

    companion object {
        /** Selectable playback speeds, surfaced in the player panel. */
        val RATE_CHOICES: List<Float> = listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }
}
