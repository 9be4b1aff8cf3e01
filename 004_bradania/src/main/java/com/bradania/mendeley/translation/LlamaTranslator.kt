/*
 * Holds a llama.cpp model handle and context handle, reached through LlamaRuntime, and runs greedy
 * translation, glossary and raw completion requests on them. Each request renders prompt segments
 * from the model's template and tokenizes template text with special parsing. System and user text
 * are tokenized as plain text, split around user-defined literals. The KV-cache prefix shared with
 * the previous prompt is reused, and only the rest is decoded in 512-token chunks before tokens
 * are generated one at a time. Output bytes are held until they form whole UTF-8 characters; a
 * character in a banned script rewinds to where it began and retries with its first token banned.
 * cachedTokens carries the KV state between calls, and once close runs every public method throws.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.TranslationChecks
import com.bradania.zotero.translation.TranslationInlineMath
import com.bradania.zotero.translation.TranslationPrompt
import com.bradania.zotero.translation.TranslationTargetLanguage

import java.io.ByteArrayOutputStream
import java.text.BreakIterator
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * A translation engine on llama.cpp.
 *
 * Instructions stay out of the source text: the translator renders the model's chat template
 * (or a built-in ChatML one) with placeholder slots, then tokenizes the template text and the
 * system instructions and user text as separate token regions.
 *
 * Generation is greedy (argmax). It ends at the end-of-generation token llama.cpp itself points
 * to, not on a printed tag.
 */
class LlamaTranslator private constructor(
    private val model: Long,
    private val ctx: Long,
    val modelID: String,
    private val reusesPromptPrefix: Boolean,
) : AutoCloseable, TranslationUnitRun.Engine {
    /**
     * Base of every failure thrown from loading and generation. It is open so PromptTooLong can
     * extend it, and open catches it to try the runtime's next fallback.
     */
    open class Failure(message: String) : Exception(message)

    /** The context cannot hold one instruction pair. */
    class PromptTooLong : Failure("the prompt alone would fill the context")

    /**
     * stoppedBy is null when the model ended on its own end-of-generation token. sourceTokens
     * counts the user text alone, and firstTokenSeconds is measured from the start of generate, so
     * prompt decoding is included.
     */
    data class Output(
        val text: String,
        val stoppedBy: StopReason? = null,
        val sourceTokens: Int = 0,
        val outputTokens: Int = 0,
        val firstTokenSeconds: Double = 0.0,
    )

    /**
     * isTemplate segments are tokenized with special parsing. The others are plain text that
     * cannot become control tokens.
     */
    data class PromptSegment(val text: String, val isTemplate: Boolean)

    /**
     * REPETITION means a loop was cut. LENGTH means the output limit or the end of the context was
     * reached first.
     */
    enum class StopReason {
        REPETITION,
        LENGTH,
        ;

        /**
         * Lowercases the name, so LENGTH gives "length". Locale.ROOT keeps the result the same
         * under any default locale.
         */
        val wire: String
            get() = name.lowercase(Locale.ROOT)
    }

    // Tokens per forbidden-hanzi list key and per script.
    private class VocabularyByCharacter(
        val byList: Map<String, IntArray>,
        val byScript: Map<String, IntArray>,
    )

    /**
     * Taken when a character's first token arrives as incomplete UTF-8. It keeps the logits row
     * that token was picked from, the decode position, and the generated and cached counts to cut
     * back to. banned collects every first token already tried for that character.
     */
    private class Rewind(
        val logits: FloatArray,
        val position: Int,
        val generatedCount: Int,
        val cachedCount: Int,
        val banned: MutableList<Int>,
    )

    /**
     * banned lists the ids never allowed in output. literals lists the surface forms that plain
     * text is split around before tokenizing.
     */
    private class SpecialVocabulary(
        val banned: IntArray,
        val literals: List<String>,
    )

    // The tokens currently held in the KV cache, in order.
    private var cachedTokens: IntArray = intArrayOf()
    /**
     * Set once by close; the public entry points check it before touching the native handles.
     */
    private var closed = false

    companion object {
        // Offload every layer to the GPU.
        const val ALL_GPU_LAYERS = 99
        /**
         * Rewind.banned starts with one token and gains one per retry, and the leak test requires
         * at most this many, so a character is rewound at most eight times before it is emitted as
         * is.
         */
        const val MAX_REWINDS_PER_CHARACTER = 8
        const val SHIM_API = 2

        const val ATTR_UNKNOWN = 1
        const val ATTR_UNUSED = 2
        const val ATTR_CONTROL = 8
        const val ATTR_USER_DEFINED = 16
        /**
         * A token counts as non-text when any of these attribute bits is set, for example a
         * control token (8) or a user-defined one (16).
         */
        const val NOT_TEXT = ATTR_UNKNOWN or ATTR_UNUSED or ATTR_CONTROL or ATTR_USER_DEFINED

        // Placeholders located in the rendered template. The text around them is tokenized as
        // special-aware template text; the slot contents are tokenized as plain text.
        const val SYSTEM_SLOT = "BRADANIA-SYSTEM-SLOT"
        /**
         * Both slot names are passed to the model's own template renderer as the system and user
         * text, so where they land in the result shows where the real text belongs.
         */
        const val USER_SLOT = "BRADANIA-USER-SLOT"

        /**
         * Used when the model renders nothing or its slots do not line up. It ends with the
         * assistant header open, so generation begins the reply.
         */
        const val CHAT_ML_SLOTS =
            "<|im_start|>system\n$SYSTEM_SLOT<|im_end|>\n" +
                "<|im_start|>user\n$USER_SLOT<|im_end|>\n" +
                "<|im_start|>assistant\n"

        /**
         * The ChatML layout always passes the slot checks, so the final emptyList is reached only
         * if that layout is changed. closesThinking appends an empty think block after the
         * template tail.
         */
        fun promptSegments(
            rendered: String?,
            system: String,
            user: String,
            closesThinking: Boolean,
        ): List<PromptSegment> =
            rendered?.let { promptSegments(system, user, closesThinking, it) }
                ?: promptSegments(system, user, closesThinking, CHAT_ML_SLOTS)
                ?: emptyList()

        // Splits the text just after the first character of each literal occurrence, so no piece
        // holds a whole literal.
        fun piecesBreaking(
            literals: List<String>,
            text: String,
        ): List<String> {
            // Splitting at the first character of an occurrence, "ab<x>cd" with literal "<x>"
            // gives "ab<" and "x>cd"; text without any literal comes back as one piece.
            if (literals.isEmpty() || text.isEmpty()) return listOf(text)
            val pieces = mutableListOf<String>()
            var rest = text
            // With literal "<x>", the text "a<x>b<x>" gives "a<", then "x>b<", then "x>".
            while (true) {
                // The earliest occurrence across all literals decides the cut, so overlapping
                // literals are handled in text order.
                val cut =
                    literals.mapNotNull { literal ->
                        rest.indexOf(literal).takeIf { it >= 0 }
                    }.minOrNull() ?: break
                // charCount keeps a surrogate pair together so no piece ends inside a code point.
                val end = cut + Character.charCount(rest.codePointAt(cut))
                pieces += rest.substring(0, end)
                rest = rest.substring(end)
            }
            // The remainder after the last cut is always added, even when it is empty.
            pieces += rest
            return pieces
        }

        // The first `count` user-perceived characters of the text.
        internal fun prefixCharacters(text: String, count: Int): String {
            // A text no longer in chars than `count` cannot hold more than `count` characters.
            if (text.length <= count) return text
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            var end = 0
            for (taken in 0 until count) {
                val next = iterator.next()
                // Fewer characters than `count` means the whole text is returned.
                if (next == BreakIterator.DONE) return text
                end = next
            }
            // end is the char index just past the last grapheme taken.
            return text.substring(0, end)
        }

        /**
         * Produces five segments: the template head, the system text, the template between the
         * slots, the user text, and the template tail.
         */
        private fun promptSegments(
            system: String,
            user: String,
            closesThinking: Boolean,
            rendered: String,
        ): List<PromptSegment>? {
            // The slots must each appear exactly once, system before user; any other layout
            // returns null so the caller falls back to ChatML.
            val systemIndex = rendered.indexOf(SYSTEM_SLOT)
            if (systemIndex < 0) return null
            val systemEnd = systemIndex + SYSTEM_SLOT.length
            val userIndex = rendered.indexOf(USER_SLOT, startIndex = systemEnd)
            if (userIndex < 0) return null
            val userEnd = userIndex + USER_SLOT.length
            // A second system slot after the first would leave text unplaced, so the layout is
            // rejected.
            if (rendered.indexOf(SYSTEM_SLOT, startIndex = systemEnd) >= 0) return null
            if (rendered.indexOf(USER_SLOT, startIndex = userEnd) >= 0) return null
            // A user slot before the system slot would reverse the order the segments assume.
            if (rendered.substring(0, systemIndex).contains(USER_SLOT)) return null
            return listOf(
                PromptSegment(rendered.substring(0, systemIndex), true),
                PromptSegment(system, false),
                PromptSegment(rendered.substring(systemEnd, userIndex), true),
                PromptSegment(user, false),
                PromptSegment(
                    rendered.substring(userEnd) + if (closesThinking) "<think>\n\n</think>\n\n" else "",
                    true,
                ),
            )
        }

        /** Loads the model at `modelPath`, retrying on each fallback the runtime offers. */
        fun open(
            modelPath: String,
            modelID: String = modelPath.substringAfterLast('/').substringAfterLast('\\'),
            gpuLayers: Int = ALL_GPU_LAYERS,
            reusesPromptPrefix: Boolean = true,
        ): LlamaTranslator {
            // Checked once before any attempt, so an unloadable library fails at once without
            // consuming fallbacks.
            if (!LlamaRuntime.available) {
                throw Failure("bradania_llama is not loadable")
            }
            // Each failed load asks the runtime for a fallback and tries again; once none is left
            // the last failure is thrown.
            while (true) {
                try {
                    return openOnce(modelPath, modelID, gpuLayers, reusesPromptPrefix)
                } catch (failure: Failure) {
                    // Only Failure triggers a retry, and any other exception escapes directly. The
                    // loop ends by returning a translator or by rethrowing once fallBack returns
                    // false.
                    if (!LlamaRuntime.fallBack()) throw failure
                }
            }
        }

        @Throws(Failure::class)
        private fun openOnce(
            modelPath: String,
            modelID: String,
            gpuLayers: Int,
            reusesPromptPrefix: Boolean,
        ): LlamaTranslator {
            // backendInit runs before every load attempt, including the retries after a fallback.
            LlamaRuntime.backendInit()
            val loaded = LlamaRuntime.modelLoad(modelPath, gpuLayers)
            // A zero handle means the load failed, and nothing has been allocated that needs
            // freeing. Threads: 8 processors give 6; 3 give 1, raised to 2.
            if (loaded == 0L) throw Failure("could not load $modelPath")
            // Leave two cores free, but use at least two threads.
            val threads = Runtime.getRuntime().availableProcessors().minus(2).coerceAtLeast(2)
            // A 2048-token context decoded in batches of 512.
            val made = LlamaRuntime.contextNew(
                loaded,
                2048,
                512,
                threads,
            )
            if (made == 0L) {
                // The model is freed here because no translator owns it yet.
                LlamaRuntime.modelFree(loaded)
                throw Failure("could not make a context for $modelPath")
            }
            // From here the translator owns both handles, and close frees them.
            return LlamaTranslator(loaded, made, modelID, reusesPromptPrefix)
        }
    }

    // MARK: Vocabulary (resolved lazily, once per translator)

    private val vocabCount: Int by lazy { LlamaRuntime.vocabCount(model) }

    // Tokens that emit characters of each forbidden-hanzi list and of each script.
    private val characterIndex: VocabularyByCharacter by lazy {
        // Builds one matcher per forbidden-hanzi list key, so the scan below checks each token
        // against every list.
        val lists =
            TranslationTargetLanguage.ForbiddenHanzi.entries.associate {
                it.key to TranslationChecks.forbiddenHanzi(it)
            }
        val byList = HashMap<String, MutableList<Int>>()
        val byScript = HashMap<String, MutableList<Int>>()
        // Runs once, on first use, over every id in the vocabulary.
        for (id in 0 until vocabCount) {
            val characters = String(LlamaRuntime.tokenToPiece(model, id)).codePoints().toArray()
            // A token whose piece decodes to no characters joins no list and no script.
            if (characters.isEmpty()) continue
            for ((key, matcher) in lists) {
                // A token lands in a list once if any of its characters is forbidden there, and in
                // each script it contains.
                if (characters.any { it in matcher }) {
                    byList.getOrPut(key) { mutableListOf() }.add(id)
                }
            }
            // The scripts are collected as a set, so a token with several letters of one script is
            // added to that script only once.
            val scripts = characters.asList().mapNotNull { TranslationChecks.scriptOf(it) }.toSet()
            for (script in scripts) {
                byScript.getOrPut(script) { mutableListOf() }.add(id)
            }
        }
        // Converting to IntArray keeps the per-request concatenation in bannedTokens cheap.
        VocabularyByCharacter(
            byList.mapValues { it.value.toIntArray() },
            byScript.mapValues { it.value.toIntArray() },
        )
    }

    // Non-text tokens other than end-of-generation are banned from the output. The surface forms
    // of user-defined tokens longer than one character are kept, so plain text can be split
    // before it is tokenized and never turn into such a token.
    private val specialIndex: SpecialVocabulary by lazy {
        // This scan reads token attributes rather than text, so it runs separately from
        // characterIndex and its own laziness.
        val banned = mutableListOf<Int>()
        val userDefinedLiterals = mutableListOf<String>()
        for (id in 0 until vocabCount) {
            val attributes = LlamaRuntime.tokenAttr(model, id)
            // Only tokens with one of the non-text attributes are considered; end-of-generation
            // stays allowed so generation can stop.
            if ((attributes and NOT_TEXT) == 0) continue
            if (!LlamaRuntime.tokenIsEog(model, id)) banned += id
            // A user-defined token may be both banned and recorded as a literal. Banning stops the
            // model emitting it, and the literal stops plain input from tokenizing into it.
            if ((attributes and ATTR_USER_DEFINED) != 0) {
                val literal = String(LlamaRuntime.tokenToPiece(model, id))
                // One-character literals are skipped, since a one-character piece is not split
                // further.
                if (TranslationText.count(literal) > 1) userDefinedLiterals += literal
            }
        }
        // When no token has a non-text attribute, both lists are empty, and piecesBreaking then
        // returns the text unsplit.
        SpecialVocabulary(banned.toIntArray(), userDefinedLiterals)
    }

    /**
     * A token is added for every disallowed script it contains, so a token mixing an allowed and a
     * disallowed script is still banned. Ids may repeat in the result.
     */
    private fun bannedTokens(
        target: TranslationTargetLanguage,
        sourceScripts: Set<String>,
    ): IntArray {
        // Reading characterIndex here triggers the full vocabulary scan on the first targeted
        // generation.
        val index = characterIndex
        val own = TranslationChecks.ownScripts(target.script)
        val banned = mutableListOf<Int>()
        // Nothing is added when the target has no forbidden-hanzi kind or no token matched its
        // list.
        target.forbiddenHanzi?.let { kind -> index.byList[kind.key]?.let { banned += it.toList() } }
        for ((script, ids) in index.byScript) {
            // Scripts of the target and of the source stay allowed so names and quotations can be
            // copied.
            if (script in own || script in sourceScripts) continue
            banned += ids.toList()
        }
        return banned.toIntArray()
    }

    // MARK: Generation

    override fun translate(
        text: String,
        target: TranslationTargetLanguage,
        glossary: String?,
        addendum: String?,
        isCancelled: () -> Boolean,
        onPiece: (String) -> Unit,
    ): Output {
        // The inline-math check runs on the full text, before generate truncates or normalizes it.
        val system =
            TranslationPrompt.instructions(
                target,
                glossary,
                TranslationInlineMath.carriesMarkers(text),
                addendum,
            )
        // Passing the target turns on script banning and leak rewinds, which glossary also uses
        // but complete does not.
        return generate(
            system = system,
            user = text,
            target = target,
            isCancelled = isCancelled,
            onPiece = onPiece,
        )
    }

    /**
     * Splits the text the same way as prompt user text, but without the truncation and
     * normalization that generate applies.
     */
    override fun tokenCount(text: String): Int {
        check(!closed) { "translator is closed" }
        return textTokens(text).size
    }

    /**
     * The one-time run that builds a document glossary from an overview. It shares the context,
     * the prompt-prefix cache and the vocabulary analysis with the translations that follow.
     */
    fun glossary(
        overview: String,
        target: TranslationTargetLanguage,
    ): String =
        generate(
            system = TranslationPrompt.glossaryInstructions(target),
            user = overview,
            target = target,
        ).text

    /** A raw completion: system instructions over a supplied user turn. */
    fun complete(
        system: String,
        user: String,
        isCancelled: () -> Boolean = { false },
    ): Output = generate(system = system, user = user, target = null, isCancelled = isCancelled)

    /**
     * The model's template is rendered again on every call, with the slot names standing in for
     * the system and user text.
     */
    private fun promptSegments(
        system: String,
        user: String,
    ): List<PromptSegment> =
        promptSegments(
            rendered = LlamaRuntime.chatPrompt(model, SYSTEM_SLOT, USER_SLOT),
            system = system,
            user = user,
            closesThinking = LlamaRuntime.templateHasThinking(model),
        )

    private fun tokenize(text: String, parseSpecial: Boolean, addSpecial: Boolean): IntArray {
        // Empty text yields no tokens even when addSpecial is set, so an empty first template
        // segment adds no start tokens.
        if (text.isEmpty()) return intArrayOf()
        return LlamaRuntime.tokenizeEx(model, text, addSpecial = addSpecial, parseSpecial = parseSpecial)
    }

    private fun textTokens(text: String): IntArray {
        // The first call resolves specialIndex, which scans the whole vocabulary.
        val pieces = piecesBreaking(specialIndex.literals, text)
        // Without a literal in the text the pieces are the whole text, so one call suffices.
        if (pieces.size == 1) return tokenize(text, parseSpecial = false, addSpecial = false)
        var result = intArrayOf()
        // Each piece is tokenized separately, so the tokenizer cannot merge characters across a
        // cut back into a literal.
        for (piece in pieces) result += tokenize(piece, parseSpecial = false, addSpecial = false)
        return result
    }

    private fun tokenize(segments: List<PromptSegment>): IntArray {
        var tokens = intArrayOf()
        // The index is tracked so that only segment 0 asks for the model's start tokens.
        for ((index, segment) in segments.withIndex()) {
            tokens +=
                if (segment.isTemplate) {
                    // Only the first segment adds the model's start tokens, so they appear once at
                    // the very beginning.
                    tokenize(segment.text, parseSpecial = true, addSpecial = index == 0)
                } else {
                    textTokens(segment.text)
                }
        }
        return tokens
    }

    /** The prompt tokens exactly as generation builds them. */
    fun promptTokens(system: String, user: String): IntArray {
        check(!closed) { "translator is closed" }
        return tokenize(promptSegments(system, user))
    }

    // The whole rendered prompt tokenized with special parsing throughout.
    fun promptTokensParsingSpecialEverywhere(system: String, user: String): IntArray {
        // The joined text is tokenized with special parsing and start tokens, which makes it a
        // comparison point for promptTokens.
        check(!closed) { "translator is closed" }
        // Unlike promptTokens, the user and system text here can turn into special tokens.
        return tokenize(promptSegments(system, user).joinToString(separator = "") { it.text }, true, true)
    }

    // The banned special tokens and their surface forms.
    fun bannedSpecialTokens(): List<Pair<Int, String>> {
        check(!closed) { "translator is closed" }
        // Surface forms are read again through tokenToPiece on each call, not cached.
        return specialIndex.banned.map { it to String(LlamaRuntime.tokenToPiece(model, it)) }
    }

    /**
     * Greedy decoding over the prompt built from system and user. Between calls it leaves
     * cachedTokens matching the KV cache, or empty after a decode failure.
     */
    private fun generate(
        system: String,
        user: String,
        target: TranslationTargetLanguage? = null,
        isCancelled: () -> Boolean = { false },
        onPiece: (String) -> Unit = {},
    ): Output {
        check(!closed) { "translator is closed" }
        val started = System.nanoTime()

        // An oversized input is cut to its first 6,000 user-perceived characters.
        val preparedUser = TranslationModelInput.normalized(prefixCharacters(user, 6000))
        // Truncation runs before normalization. The same preparedUser feeds the prompt, the source
        // token count and the source scripts.
        val prompt = tokenize(promptSegments(system, preparedUser))
        if (prompt.isEmpty()) throw Failure("the prompt tokenized to nothing")
        // 1792 leaves 256 of the 2048 context positions for output.
        if (prompt.size > 1792) throw PromptTooLong()

        // Reuse the prefix the KV cache already shares with this prompt; otherwise clear it.
        var reused = if (reusesPromptPrefix) {
            // reusablePrefix decides how many leading cached tokens match. With reuse turned off,
            // the cache is always cleared.
            TranslationDecoding.reusablePrefix(cachedTokens, prompt)
        } else {
            0
        }
        // When the cache cannot drop everything from `reused` on, the whole prompt is decoded
        // again from a cleared cache.
        if (reused > 0 && !LlamaRuntime.memorySeqRm(ctx, reused, -1)) reused = 0
        // A cleared cache pairs with reused 0, so the chunk loop decodes the whole prompt from
        // position 0.
        if (reused == 0) LlamaRuntime.memoryClear(ctx)
        // cachedTokens tracks the KV cache exactly; every decode failure resets it to empty so the
        // next call never reuses a prefix it cannot trust.
        cachedTokens = prompt.copyOfRange(0, reused)
        // Chunks cover prompt indices from reused to the end. Each chunk is an inclusive range
        // whose first index is passed to decode as its starting position.
        for (chunk in TranslationDecoding.promptChunks(reused, prompt.size, 512)) {
            // copyOfRange excludes its end, hence last + 1.
            val tokens = prompt.copyOfRange(chunk.first, chunk.last + 1)
            // Only the last chunk asks for logits, which the first generation step reads.
            val isLast = chunk.last + 1 == prompt.size
            if (LlamaRuntime.decode(ctx, tokens, chunk.first, isLast) != 0) {
                cachedTokens = intArrayOf()
                throw Failure("llama_decode failed on the prompt")
            }
            // cachedTokens grows only after a chunk decodes successfully.
            cachedTokens += tokens
        }
        // Waits for the prompt decode to finish before the loop reads logits.
        LlamaRuntime.synchronize(ctx)

        // The user text is tokenized alone to size the output limit and as the reference for
        // repetition checks.
        val sourceTokens = textTokens(preparedUser)
        val sourceScripts = TranslationChecks.scriptsIn(preparedUser)
        // Without a target nothing is banned by script, so the rewind path never runs.
        val bannedScripts = target?.let { bannedTokens(it, sourceScripts) } ?: intArrayOf()
        // Special-token bans always apply, including for complete, which has no target.
        val banned = bannedScripts + specialIndex.banned
        // The output limit comes from the token count of the source text alone.
        val limit = TranslationDecoding.outputLimit(sourceTokens.size)

        val generated = ArrayList<Int>(limit)
        val out = StringBuilder()
        // Holds bytes of a character that is still incomplete, carried over from earlier tokens.
        var pending = ByteArray(0)
        // The next KV position to decode; right after the prompt it equals the prompt length.
        var position = prompt.size
        var finished = false
        var firstTokenNanoseconds = 0L
        // Non-null only while script bans are active and a multi-token character is still
        // incomplete.
        var savedWord: Rewind? = null
        // A token chosen during a rewind is fed through the loop in place of a fresh greedy pick.
        var replayed: Int? = null
        while (generated.size < limit) {
            // Position 2047 is the last slot of the 2048-token context, so nothing past it can be
            // decoded.
            if (position >= 2047) break
            // Cancellation is checked once per token, before the next pick.
            if (isCancelled()) throw CancellationException("translation cancelled")

            val token: Int
            val replacement = replayed
            if (replacement != null) {
                token = replacement
                replayed = null
            } else {
                // Reads the logits of the last decoded position, a row of vocabCount values.
                val next = LlamaRuntime.logits(ctx, vocabCount) ?: run {
                    cachedTokens = intArrayOf()
                    throw Failure("llama.cpp returned no logits")
                }
                // greedy picks the highest-scoring id not in banned.
                token = TranslationDecoding.greedy(next, banned)
                // While scripts are banned, keep the row of a character's first token (and the KV
                // cut just behind it) for as long as the character is incomplete.
                if (bannedScripts.isNotEmpty() && pending.isEmpty() &&
                    TranslationDecoding.utf8OrNull(LlamaRuntime.tokenToPiece(model, token)) == null
                ) {
                    // The snapshot keeps the very row the token came from, so a retry picks again
                    // from the same point.
                    savedWord =
                        Rewind(
                            logits = next,
                            position = position,
                            generatedCount = generated.size,
                            cachedCount = cachedTokens.size,
                            banned = mutableListOf(token),
                        )
                }
            }
            // Measured at the first chosen token, including an end-of-generation one.
            if (firstTokenNanoseconds == 0L) {
                firstTokenNanoseconds = System.nanoTime() - started
            }
            // End-of-generation is never added to generated or decoded, and finished marks the
            // stop as natural.
            if (LlamaRuntime.tokenIsEog(model, token)) {
                finished = true
                break
            }
            // The token is counted before its bytes are checked, so a rewind may remove it again.
            generated += token

            // Assemble the full character before any of it becomes visible: the leak check below
            // needs the whole sequence, and no piece may show half of one.
            pending += LlamaRuntime.tokenToPiece(model, token)
            // utf8OrNull stays null until pending forms complete UTF-8.
            val completed = TranslationDecoding.utf8OrNull(pending)
            if (completed != null) {
                // savedWord is cleared once the character completes, whether or not it leaked.
                val word = savedWord
                savedWord = null
                val target2 = target
                // A leak needs a held character (one that began with an incomplete token), a
                // target and fewer than MAX_REWINDS_PER_CHARACTER + 1 tries; a character that
                // arrived in one token is never rewound.
                val leaked =
                    word != null &&
                        word.banned.size <= MAX_REWINDS_PER_CHARACTER &&
                        target2 != null &&
                        completed.codePoints().anyMatch {
                            TranslationChecks.isForbidden(it, target2, sourceScripts)
                        }
                // A leak is undone only when the KV cache can be cut back to the held character's
                // first position; if the cut fails, the forbidden character is emitted as is.
                if (leaked && LlamaRuntime.memorySeqRm(ctx, word.position, -1)) {
                    // The next decode writes at the held character's first position, over the cut
                    // KV entries.
                    position = word.position
                    // Drops every token generated since the held character began.
                    generated.subList(word.generatedCount, generated.size).clear()
                    // Trims cachedTokens to match the KV cache after the cut.
                    cachedTokens = cachedTokens.copyOfRange(0, word.cachedCount)
                    pending = ByteArray(0)
                    // The character restarts from its own first token, never mid-bytes.
                    val retry = TranslationDecoding.greedy(word.logits, banned + word.banned.toIntArray())
                    // A retry whose first piece is not complete UTF-8 starts a new multi-token
                    // character, so it is held with the same logits row and cut; its token joins
                    // the ban list so a further leak tries yet another choice, capped by
                    // MAX_REWINDS_PER_CHARACTER.
                    if (
                        TranslationDecoding.utf8OrNull(LlamaRuntime.tokenToPiece(model, retry)) == null
                    ) {
                        // Its first bytes complete nothing on their own, so it becomes the new held
                        // word: the ban lands on that token, the cut above already sits before it.
                        word.banned += retry
                        // Restoring savedWord means the retried character is checked against the
                        // same Rewind, and its ban list keeps growing.
                        savedWord = word
                    }
                    // The retry has not been decoded yet. The next pass takes it as the token
                    // without reading logits, then decodes it at word.position.
                    replayed = retry
                    // Skips the repetition check and the decode for the token that completed the
                    // leaked character.
                    continue
                }
                // Text is appended and passed to onPiece only as whole characters.
                out.append(completed)
                onPiece(completed)
                pending = ByteArray(0)
            }

            // Stop on a repetition loop, keeping a single copy of the repeated run.
            TranslationDecoding.repetition(generated.toIntArray(), sourceTokens)?.let { loop ->
                val keep = generated.size - (loop.repeats - 1) * loop.period
                // With 30 tokens generated, period 4 and 3 repeats, keep = 30 - 2 * 4 = 22.
                val kept = generated.subList(0, keep)
                // The text is rebuilt from the kept tokens rather than from `out`, since `out` may
                // already hold the dropped copies.
                return Output(
                    text = detokenize(kept),
                    stoppedBy = StopReason.REPETITION,
                    sourceTokens = sourceTokens.size,
                    outputTokens = keep,
                    firstTokenSeconds = firstTokenNanoseconds / 1e9,
                )
            }

            position += 1
            // Each generated token is decoded alone and asks for logits, which the next pass
            // reads.
            val fed = intArrayOf(token)
            // The token just appended sits at position - 1, one past the last cached position.
            if (LlamaRuntime.decode(ctx, fed, position - 1, true) != 0) {
                cachedTokens = intArrayOf()
                throw Failure("llama_decode failed while generating")
            }
            // cachedTokens gains the token only after its decode succeeds.
            cachedTokens += token
        }

        // LENGTH covers both reaching the output limit and reaching the end of the context.
        return Output(
            text = out.toString(),
            stoppedBy = if (finished) null else StopReason.LENGTH,
            sourceTokens = sourceTokens.size,
            outputTokens = generated.size,
            firstTokenSeconds = firstTokenNanoseconds / 1e9,
        )
    }

    /**
     * Joins the raw bytes of all pieces before decoding, so a character split across tokens
     * decodes whole; replacement characters left at the end are dropped.
     */
    private fun detokenize(tokens: List<Int>): String {
        // Collects raw bytes so that multi-token characters decode whole.
        val bytes = ByteArrayOutputStream()
        // Each piece's bytes are appended in token order.
        for (token in tokens) bytes.write(LlamaRuntime.tokenToPiece(model, token))
        // Undecodable bytes at the end come from a character cut off by the stop and are dropped.
        return String(bytes.toByteArray()).trimEnd('\uFFFD')
    }

    override fun close() {
        // Closing twice frees nothing a second time.
        if (closed) return
        // Marked closed before freeing, so the checks in other methods reject later calls.
        closed = true
        // The context is freed before the model it was made from.
        LlamaRuntime.contextFree(ctx)
        // The model is freed last because the context was created from it.
        LlamaRuntime.modelFree(model)
    }
}
