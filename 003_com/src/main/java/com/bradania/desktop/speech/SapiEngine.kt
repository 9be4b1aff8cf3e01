package com.bradania.desktop.speech

import android.util.Log
import com.bradania.desktop.handwriting.win.Com
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/*
 * Text to speech on Windows through SAPI's ISpVoice, called over COM with the foreign
 * function API.
 *
 * All COM calls run on one dedicated background thread.
 *
 * [speak] returns as soon as the work has been queued. Completion is reported back through
 * the owning [SapiVoice], by way of [post].
 */
class SapiEngine(
    /** How a callback reaches [SapiVoice]; the Swing thread by default. */
    private val post: (Runnable) -> Unit = { SwingUtilities.invokeLater(it) },
) {
    // A single thread keeps every COM call in the apartment that created the voice; being a
    // daemon, it does not keep the process alive.
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "bradania-sapi").apply { isDaemon = true }
        }

    val isBroken: Boolean
        get() = broken != null

    private var apartment: Int? = null

    private var voice: MemorySegment? = null

    /** The rate the voice currently has, so it is only set when the speed changes. */
    private var rate: Int? = null

    // Only the executor thread reads or writes this field and the other mutable state here.
    private var speaking: Utterance? = null

    /** Arenas whose SAPI call has returned but whose memory may still be being read. */
    private val retired = ArrayList<Arena>()

    private var poll: ScheduledFuture<*>? = null

    /** Creates the SAPI voice without speaking anything, and reports whether that worked. */
    fun warmUp(onResult: (Boolean) -> Unit) {
        submit {
            val ok = ensureVoice()
            post { onResult(ok) }
        }
    }

    /**
     * Starts an utterance in the background. If [xml] is rejected, [plain] is spoken
     * instead.
     */
    fun speak(owner: SapiVoice, plain: String, xml: String?, rate: Int, token: Int) {
        val accepted = submit {
            if (!ensureVoice()) {
                post {
                    owner.lost()
                    owner.finished(token, false)
                }
                return@submit
            }
            val self = voice!!

            // Only one utterance is spoken at a time: the new one is spoken with
            // SPF_PURGEBEFORESPEAK, cutting off the previous one, whose owner, if it is
            // another voice, is told that it did not finish.
            speaking?.let { previous ->
                if (previous.owner !== owner) post { previous.owner.finished(previous.token, false) }
            }

            val arena = Arena.ofConfined()
            val result = runCatching {
                // The rate is cached only after SetRate has returned without throwing, so a failed
                // call is retried on the next utterance.
                if (this.rate != rate) {
                    Com.call(self, SLOT_SET_RATE, Com.hr(Com.i), rate)
                    this.rate = rate
                }
                // -1 stands for "no XML attempt" so that the plain text is spoken; it is a failed
                // HRESULT, but the xml == null test covers that case on its own.
                var hr = if (xml != null) say(self, arena, xml, SPF_ASYNC or SPF_PURGEBEFORESPEAK or SPF_IS_XML) else -1
                if (Com.failed(hr) || xml == null) {
                    hr = say(self, arena, plain, SPF_ASYNC or SPF_PURGEBEFORESPEAK or SPF_IS_NOT_XML)
                }
                hr
            }

            // The previous utterance was purged by the new Speak call, but SAPI may still read its
            // text until the next tick sees it done, so its arena is retired rather than closed.
            speaking?.let { retired.add(it.arena) }
            speaking = null

            // An exception from SetRate or Speak becomes Int.MIN_VALUE, a failed HRESULT, so both
            // paths end in the same failure branch.
            val hr = result.getOrDefault(Int.MIN_VALUE)

            if (Com.failed(hr)) {
                // This arena was never attached to an utterance, so it can be closed now; any
                // earlier retired arenas still need a tick to free them.
                arena.close()
                if (retired.isNotEmpty()) ensurePolling()
                // getOrDefault masks an exception as MIN_VALUE, which then prints as a
                // bare "-2147483648". Say which it was.
                val reason = result.exceptionOrNull()
                    ?.let { it::class.simpleName } ?: Com.hex(hr)
                Log.w(TAG, "Speak failed: $reason")
                post { owner.finished(token, false) }
                return@submit
            }

            speaking = Utterance(owner, token, arena)
            ensurePolling()
        }
        // If the executor has been shut down the block never runs, so the owner is still told that
        // the utterance did not finish.
        if (!accepted) post { owner.finished(token, false) }
    }

    /** Cuts off the utterance of [owner], if it is the one that was last given to SAPI. */
    fun stop(owner: SapiVoice) {
        submit {
            val current = speaking ?: return@submit
            if (current.owner !== owner) return@submit
            // Speaking a null string with SPF_PURGEBEFORESPEAK cuts off the current speech; a
            // failure here is ignored because the utterance is dropped either way.
            runCatching {
                voice?.let { v ->
                    Com.call(
                        v, SLOT_SPEAK, Com.hr(Com.p, Com.i, Com.p),
                        MemorySegment.NULL, SPF_ASYNC or SPF_PURGEBEFORESPEAK, MemorySegment.NULL,
                    )
                }
            }
            // The arena is retired, not closed, since SAPI may still be reading the purged text.
            retired.add(current.arena)
            speaking = null
            ensurePolling()
        }
    }

    private fun say(self: MemorySegment, arena: Arena, text: String, flags: Int): Int =
        Com.call(
            self,
            SLOT_SPEAK,
            Com.hr(Com.p, Com.i, Com.p),
            Com.wide(arena, text),
            flags,
            MemorySegment.NULL,
        ) as Int

    private fun ensureVoice(): Boolean {
        // A voice once created is reused for every later call; it is never released.
        voice?.let { return true }
        if (isBroken) return false
        return try {
            // 6 is COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE. RPC_E_CHANGED_MODE
            // (-2147417850) means COM is already initialised on this thread, which is tolerated.
            if (apartment == null) {
                val hr = Com.coInitializeEx.invokeWithArguments(MemorySegment.NULL, 6) as Int
                // The result is stored even on failure, so CoInitializeEx is tried only once on
                // this thread.
                apartment = hr
                if (Com.failed(hr) && hr != -2147417850) {
                    broken = "CoInitializeEx ${Com.hex(hr)}"
                    return false
                }
            }

            Arena.ofConfined().use { a ->
                val out = a.allocate(ValueLayout.ADDRESS)
                val hr = Com.coCreateInstance.invokeWithArguments(
                    Com.guid(a, CLSID_SP_VOICE), MemorySegment.NULL,
                    CLSCTX_ALL, Com.guid(a, IID_ISP_VOICE), out,
                ) as Int
                val created = Com.pointerIn(out)
                if (Com.failed(hr) || created == null) {
                    broken = "CoCreateInstance(SpVoice) ${Com.hex(hr)}"
                    Log.w(TAG, "no SAPI voice: $broken")
                    return false
                }
                voice = created
            }
            true
        } catch (t: Throwable) {
            broken = "${t::class.simpleName}: ${t.message}"
            Log.w(TAG, "SAPI unavailable: $broken")
            false
        }
    }

    private fun ensurePolling() {
        // Only one scheduled poll exists at a time; tick cancels it and clears this field when
        // there is nothing left to wait for.
        if (poll != null) return
        poll = executor.scheduleWithFixedDelay(::tick, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** Asks SAPI whether it has finished, and pumps the messages it is relying on. */
    private fun tick() {
        // The voice lives in a single-threaded apartment on this thread, which has no message
        // loop, so messages are pumped on every tick before asking for status.
        pumpMessages()

        val self = voice
        val hr = if (self == null) 0 else runCatching {
            Com.call(self, SLOT_WAIT_UNTIL_DONE, Com.hr(Com.i), 0) as Int
        }.getOrDefault(Int.MIN_VALUE)

        // WaitUntilDone with a zero timeout returns 0 (S_OK) once speech is over and a non-zero
        // success code while it is still running; a failure is also treated as done so polling
        // cannot run forever.
        val done = hr == 0 || Com.failed(hr)

        val current = speaking
        if (current != null && done) {
            speaking = null
            retired.add(current.arena)
            // Only an S_OK result counts as a completed utterance; a failed check reports it as
            // not finished.
            post { current.owner.finished(current.token, hr == 0) }
        }

        if (done) {
            // Retired arenas are freed only once SAPI reports nothing left to speak, because until
            // then a purged buffer may still be read.
            retired.forEach { runCatching { it.close() } }
            retired.clear()
        }

        // Polling stops only when nothing is speaking and no arena is waiting to be freed; the
        // next speak or stop restarts it.
        if (speaking == null && retired.isEmpty()) {
            poll?.cancel(false)
            poll = null
        }
    }

    /**
     * Drains up to 64 pending window messages of this thread, which has no message loop
     * of its own.
     */
    private fun pumpMessages() {
        val peek = peekMessage ?: return
        runCatching {
            Arena.ofConfined().use { a ->
                val msg = a.allocate(MSG_BYTES, 8)
                var guard = 0
                // The cap of 64 keeps one tick from spinning for long when messages keep arriving.
                while (guard++ < 64) {
                    val more = peek.invokeWithArguments(msg, MemorySegment.NULL, 0, 0, PM_REMOVE) as Int
                    if (more == 0) break
                    translateMessage?.invokeWithArguments(msg)
                    dispatchMessage?.invokeWithArguments(msg)
                }
            }
        }
    }

    private class Utterance(val owner: SapiVoice, val token: Int, val arena: Arena)

    // Returns false only when the executor rejects the task; errors thrown inside the block are
    // logged and never reach the caller.
    private fun submit(block: () -> Unit): Boolean = try {
        executor.execute {
            try {
                block()
            } catch (t: Throwable) {
                Log.w(TAG, "SAPI: ${t::class.simpleName}: ${t.message}")
            }
        }
        true
    } catch (e: RejectedExecutionException) {
        false
    }

    private val user32: SymbolLookup? by lazy {
        runCatching { SymbolLookup.libraryLookup("user32", Arena.global()) }.getOrNull()
    }

    private val peekMessage: MethodHandle? by lazy {
        user32(
            "PeekMessageW",
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
            ),
        )
    }
    private val translateMessage: MethodHandle? by lazy {
        user32("TranslateMessage", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS))
    }
    private val dispatchMessage: MethodHandle? by lazy {
        user32("DispatchMessageW", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    }

    private fun user32(name: String, descriptor: FunctionDescriptor): MethodHandle? =
        user32?.find(name)?.orElse(null)?.let { Linker.nativeLinker().downcallHandle(it, descriptor) }

    /** Why SAPI is unusable; once set, it is never cleared. */
    @Volatile
    private var broken: String? = null

    companion object {
        private const val TAG = "BradaniaSapi"

        private const val CLSCTX_ALL = 0x1 or 0x2 or 0x4 or 0x10 // INPROC_SERVER|INPROC_HANDLER|LOCAL_SERVER|REMOTE_SERVER

        // Vtable slots of the ISpVoice methods used here.
        const val SLOT_SPEAK = 20
        const val SLOT_SET_RATE = 28
        const val SLOT_WAIT_UNTIL_DONE = 32

        const val SPF_ASYNC = 1
        const val SPF_PURGEBEFORESPEAK = 2
        const val SPF_IS_XML = 8
        const val SPF_IS_NOT_XML = 16

        // SpVoice.
        const val CLSID_SP_VOICE = "96749377-3391-11D2-9EE3-00C04F797396"

        // ISpVoice.
        const val IID_ISP_VOICE = "6C44DF74-72B9-4992-A1EC-EF996E0422D4"

        private const val POLL_MILLIS = 60L
        private const val PM_REMOVE = 1
        private const val MSG_BYTES = 64L

        /** The process-wide engine. */
        val shared: SapiEngine by lazy { SapiEngine() }
    }
}
