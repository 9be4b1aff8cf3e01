package com.bradania.desktop.translation

import com.bradania.desktop.platform.NativeLibraries
import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * The binding to bradania_llama, the app's thin C layer over llama.cpp, shipped in three builds
 * ([Library]) under the native folder. One build is bound at a time ([use]); every call goes to
 * the bound one. With no build present [file] is null for each, [use] fails and [available] is
 * false.
 *
 * C surface (all symbols `bradania_llama_*`, handles are opaque pointers, strings UTF-8):
 * `api()`, `backend_init()`, `device_count()`, `device_info(i, name, nameCap, desc, descCap,
 * &type, &free, &total)`, `system_info()`, `log_to_file(path)`, `model_load(path, gpuLayers,
 * mainGpu, vocabOnly)`, `model_free(m)`, `context_new(m, nCtx, nBatch, nThreads)`,
 * `embed_context_new(m, nCtx, nSeqMax, nUbatch, nThreads)`, `context_free(c)`, `tokenize(m, text,
 * len, out, cap, addSpecial, parseSpecial)`, `token_attr(m, t)`, `token_to_piece(m, t, buf, cap)`,
 * `token_is_eog(m, t)`, `chat_prompt(m, system, user, buf, cap)`, `template_has_thinking(m)`,
 * `memory_clear(c)`, `memory_seq_rm(c, from, to)`, `decode(c, tokens, n, pos0, logitsLast)`,
 * `model_n_embd(m)`, `embed(c, tokens, lengths, nSeqs, nEmbd, out)`, `synchronize(c)`,
 * `vocab_count(m)`, `logits(c)`. Size-returning calls answer the needed size, negated, when the
 * buffer is too small.
 */
object LlamaNative {

    /** The three builds: GPU through Vulkan, the AVX2 CPU build, and the older legacy build. */
    enum class Library(val libraryName: String) {
        VULKAN("bradania_llama_vulkan"),
        CPU("bradania_llama"),
        LEGACY("bradania_llama_legacy"),
    }

    /** The bound build: its file and the C surface version it reports. */
    class Bound internal constructor(
        val library: Library,
        val file: File,
        val api: Int,
        internal val symbols: SymbolLookup,
    ) {
        private val handles = HashMap<String, MethodHandle>()

        internal fun has(name: String): Boolean = symbols.find("bradania_llama_$name").isPresent

        @Synchronized
        internal fun handle(name: String, descriptor: FunctionDescriptor): MethodHandle =
            handles.getOrPut(name) {
                val symbol = symbols.find("bradania_llama_$name")
                    .orElseThrow { UnsatisfiedLinkError("bradania_llama_$name not in ${file.name}") }
                linker.downcallHandle(symbol, descriptor)
            }
    }

    /** One compute device the bound build sees; [type] is ggml's device type. */
    data class DeviceInfo(
        val index: Int,
        val name: String,
        val description: String,
        val type: Int,
        val memoryFree: Long,
        val memoryTotal: Long,
    ) {
        /** A discrete or integrated GPU (ggml types 1 and 2). */
        val isGpu: Boolean get() = type == 1 || type == 2
    }

    private val linker = Linker.nativeLinker()
    private val I = ValueLayout.JAVA_INT
    private val J = ValueLayout.JAVA_LONG
    private val P = ValueLayout.ADDRESS

    @Volatile
    var current: Bound? = null
        private set

    /** A build is bound and an engine was chosen for it. */
    val available: Boolean get() = TranslationEngines.choose() != null && current != null

    /** The bound build has the embedding calls. */
    val embeds: Boolean get() = current?.let { it.has("embed") && it.has("embed_context_new") } ?: false

    /** The library file of [library] in the native folders, or null when it is not shipped here. */
    fun file(library: Library): File? = NativeLibraries.locate(library.libraryName)

    /** Binds [library]; false when its file is missing or does not load. */
    @Synchronized
    fun use(library: Library): Boolean {
        if (current?.library == library) return true
        val file = file(library) ?: return false
        return try {
            val symbols = NativeLibraries.load(library.libraryName)
            val api = linker.downcallHandle(
                symbols.find("bradania_llama_api").orElseThrow { UnsatisfiedLinkError("bradania_llama_api") },
                FunctionDescriptor.of(I),
            ).invokeWithArguments() as Int
            current = Bound(library, file, api, symbols)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun bound(): Bound = current ?: throw UnsatisfiedLinkError("bradania_llama is not bound")

    private fun call(name: String, descriptor: FunctionDescriptor, vararg args: Any?): Any? =
        bound().handle(name, descriptor).invokeWithArguments(*args)

    private fun Arena.utf8(text: String): MemorySegment = allocateFrom(text)

    fun backendInit() {
        call("backend_init", FunctionDescriptor.ofVoid())
    }

    fun deviceCount(): Int = call("device_count", FunctionDescriptor.of(I)) as Int

    fun deviceInfo(index: Int): DeviceInfo? = Arena.ofConfined().use { arena ->
        val name = arena.allocate(256)
        val description = arena.allocate(512)
        val type = arena.allocate(I)
        val free = arena.allocate(J)
        val total = arena.allocate(J)
        val rc = call(
            "device_info", FunctionDescriptor.of(I, I, P, I, P, I, P, P, P),
            index, name, 256, description, 512, type, free, total,
        ) as Int
        if (rc != 0) return@use null
        DeviceInfo(
            index,
            name.getString(0),
            description.getString(0),
            type.get(I, 0),
            free.get(J, 0),
            total.get(J, 0),
        )
    }

    fun systemInfo(): String {
        val text = call("system_info", FunctionDescriptor.of(P)) as MemorySegment
        return if (text.address() == 0L) "" else text.reinterpret(Long.MAX_VALUE).getString(0)
    }

    /** Sends llama.cpp's log to [file] (appended). */
    fun logToFile(file: File) {
        Arena.ofConfined().use { arena ->
            call("log_to_file", FunctionDescriptor.of(I, P), arena.utf8(file.absolutePath))
        }
    }

    /** Loads a GGUF model; a NULL segment when it fails. */
    fun modelLoadEx(path: String, gpuLayers: Int, mainGpu: Int, vocabOnly: Boolean): MemorySegment =
        Arena.ofConfined().use { arena ->
            call(
                "model_load", FunctionDescriptor.of(P, P, I, I, I),
                arena.utf8(path), gpuLayers, mainGpu, if (vocabOnly) 1 else 0,
            ) as MemorySegment
        }

    fun modelFree(model: MemorySegment) {
        call("model_free", FunctionDescriptor.ofVoid(P), model)
    }

    fun contextNew(model: MemorySegment, nCtx: Int, nBatch: Int, nThreads: Int): MemorySegment =
        call("context_new", FunctionDescriptor.of(P, P, I, I, I), model, nCtx, nBatch, nThreads) as MemorySegment

    fun embedContextNew(model: MemorySegment, nCtx: Int, nSeqMax: Int, nUbatch: Int, nThreads: Int): MemorySegment =
        call(
            "embed_context_new", FunctionDescriptor.of(P, P, I, I, I, I),
            model, nCtx, nSeqMax, nUbatch, nThreads,
        ) as MemorySegment

    fun contextFree(ctx: MemorySegment) {
        call("context_free", FunctionDescriptor.ofVoid(P), ctx)
    }

    fun tokenizeEx(model: MemorySegment, text: String, addSpecial: Boolean, parseSpecial: Boolean): IntArray =
        Arena.ofConfined().use { arena ->
            val bytes = text.toByteArray(Charsets.UTF_8)
            val source = arena.allocate(bytes.size.toLong().coerceAtLeast(1))
            MemorySegment.copy(bytes, 0, source, ValueLayout.JAVA_BYTE, 0, bytes.size)
            var cap = bytes.size + 8
            while (true) {
                val out = arena.allocate(I, cap.toLong())
                val n = call(
                    "tokenize", FunctionDescriptor.of(I, P, P, I, P, I, I, I),
                    model, source, bytes.size, out, cap, if (addSpecial) 1 else 0, if (parseSpecial) 1 else 0,
                ) as Int
                if (n >= 0) return@use out.asSlice(0, n * 4L).toArray(I)
                if (-n <= cap) return@use IntArray(0)
                cap = -n
            }
            @Suppress("UNREACHABLE_CODE")
            IntArray(0)
        }

    fun tokenAttr(model: MemorySegment, token: Int): Int =
        call("token_attr", FunctionDescriptor.of(I, P, I), model, token) as Int

    fun tokenToPiece(model: MemorySegment, token: Int): ByteArray = Arena.ofConfined().use { arena ->
        var cap = 64
        while (true) {
            val buf = arena.allocate(cap.toLong())
            val n = call("token_to_piece", FunctionDescriptor.of(I, P, I, P, I), model, token, buf, cap) as Int
            if (n >= 0) return@use buf.asSlice(0, n.toLong()).toArray(ValueLayout.JAVA_BYTE)
            if (-n <= cap) return@use ByteArray(0)
            cap = -n
        }
        @Suppress("UNREACHABLE_CODE")
        ByteArray(0)
    }

    fun tokenIsEog(model: MemorySegment, token: Int): Boolean =
        call("token_is_eog", FunctionDescriptor.of(I, P, I), model, token) as Int != 0

    /** The model's chat template applied to one system and one user turn; null without a template. */
    fun chatPrompt(model: MemorySegment, system: String, user: String): String? = Arena.ofConfined().use { arena ->
        val s = arena.utf8(system)
        val u = arena.utf8(user)
        var cap = (system.length + user.length) * 2 + 256
        while (true) {
            val buf = arena.allocate(cap.toLong())
            val n = call("chat_prompt", FunctionDescriptor.of(I, P, P, P, P, I), model, s, u, buf, cap) as Int
            if (n >= 0) return@use String(buf.asSlice(0, n.toLong()).toArray(ValueLayout.JAVA_BYTE), Charsets.UTF_8)
            if (-n <= cap) return@use null
            cap = -n
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }

    fun templateHasThinking(model: MemorySegment): Boolean =
        call("template_has_thinking", FunctionDescriptor.of(I, P), model) as Int != 0

    fun memoryClear(ctx: MemorySegment) {
        call("memory_clear", FunctionDescriptor.ofVoid(P), ctx)
    }

    fun memorySeqRm(ctx: MemorySegment, from: Int, to: Int): Boolean =
        call("memory_seq_rm", FunctionDescriptor.of(I, P, I, I), ctx, from, to) as Int != 0

    /** Decodes [tokens] at positions from [pos0]; llama_decode's result (0 = ok). */
    fun decode(ctx: MemorySegment, tokens: IntArray, pos0: Int, logitsLast: Boolean): Int =
        Arena.ofConfined().use { arena ->
            val t = arena.allocateFrom(I, *tokens)
            call(
                "decode", FunctionDescriptor.of(I, P, P, I, I, I),
                ctx, t, tokens.size, pos0, if (logitsLast) 1 else 0,
            ) as Int
        }

    fun modelEmbeddingSize(model: MemorySegment): Int =
        call("model_n_embd", FunctionDescriptor.of(I, P), model) as Int

    /** One pooled embedding of [nEmbd] floats per sequence; [lengths] splits [tokens]. Null on failure. */
    fun embed(ctx: MemorySegment, tokens: IntArray, lengths: IntArray, nEmbd: Int): FloatArray? =
        Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.JAVA_FLOAT, lengths.size.toLong() * nEmbd)
            val rc = call(
                "embed", FunctionDescriptor.of(I, P, P, P, I, I, P),
                ctx, arena.allocateFrom(I, *tokens), arena.allocateFrom(I, *lengths), lengths.size, nEmbd, out,
            ) as Int
            if (rc != 0) null else out.toArray(ValueLayout.JAVA_FLOAT)
        }

    fun synchronize(ctx: MemorySegment) {
        call("synchronize", FunctionDescriptor.ofVoid(P), ctx)
    }

    fun vocabCount(model: MemorySegment): Int =
        call("vocab_count", FunctionDescriptor.of(I, P), model) as Int

    /** The last decoded position's logits, [vocab] floats; null when none were computed. */
    fun logits(ctx: MemorySegment, vocab: Int): FloatArray? {
        val p = call("logits", FunctionDescriptor.of(P, P), ctx) as MemorySegment
        if (p.address() == 0L) return null
        return p.reinterpret(vocab * 4L).toArray(ValueLayout.JAVA_FLOAT)
    }
}
