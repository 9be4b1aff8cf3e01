package com.bradania.desktop.platform

import java.awt.EventQueue
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_SHORT
import java.lang.invoke.MethodHandle

/**
 * Unsticks the AWT event thread when it hangs inside an XIM call.
 *
 * Compose renders on the AWT event thread. If that thread sits in native XIM code
 * (`XFilterEvent` or one of the X11 input-method classes), the app takes no input and draws
 * nothing. A watcher thread pings the event thread, and once a ping has gone unanswered for
 * [STUCK_MS] while the thread is in XIM, it sends a ClientMessage of our own type, over an X
 * connection of its own, to the window owning the XIM server's `@server=` selection.
 *
 * Only started on Linux, and only when `XMODIFIERS` has an `@im=` naming a server.
 */
object XimWake {

    /** How often the event thread is pinged and checked. */
    private const val PERIOD_MS = 100L

    /** How long a ping may go unanswered before the event thread counts as stuck. */
    private const val STUCK_MS = 150L

    /** Message type of the wake event, interned on the X server as an atom. */
    private const val WAKE_ATOM = "_BRADANIA_XIM_WAKE"

    @Volatile private var started = false
    @Volatile private var eventThread: Thread? = null

    /** `System.nanoTime()` of the ping still waiting for the event thread; 0 once it has run. */
    @Volatile private var pingSince = 0L

    /** How many times a stuck event thread has been woken. */
    @Volatile var wakes = 0
        private set

    val server: String? by lazy { ximServerName(System.getenv("XMODIFIERS")) }

    /** Starts the watch if it could matter here. */
    fun startIfNeeded(log: (String) -> Unit = {}) {
        // Not atomic: concurrent first calls could both pass this check, so it is meant to be
        // called from a single thread.
        if (started) return
        // A null os.name is treated as non-Linux.
        if (!(System.getProperty("os.name") ?: "").startsWith("Linux")) return
        val server = server ?: return
        started = true
        // Daemon at top priority, so it still runs while the event thread is stuck.
        Thread({ watch(server, log) }, "XimWake").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
            start()
        }
        log("watching the event thread for XIM server \"$server\"")
    }

    /**
     * Pings the event thread every [PERIOD_MS] and wakes the XIM server when a ping has gone
     * unanswered for [STUCK_MS] while the thread is in XIM.
     *
     * Stops when interrupted or when no X connection can be opened; any other error is logged
     * and the watch goes on.
     */
    private fun watch(server: String, log: (String) -> Unit) {
        var x: Xcb? = null
        while (true) {
            try {
                Thread.sleep(PERIOD_MS)
                val now = System.nanoTime()
                val ping = pingSince
                // Zero means no ping is outstanding, so a new one is posted and timing starts from
                // now.
                if (ping == 0L) {
                    pingSince = now
                    // Clears pingSince only when the event thread runs this task, so a nonzero
                    // value that keeps ageing means the thread has not reached the queue since the
                    // ping was posted.
                    EventQueue.invokeLater { eventThread = Thread.currentThread(); pingSince = 0L }
                    continue
                }
                // Not waiting long enough yet to count as stuck.
                if ((now - ping) / 1_000_000 < STUCK_MS) continue
                // Null until the first ping has run, so nothing can be woken before the event
                // thread has been seen once.
                val thread = eventThread ?: continue
                // Only when the thread is actually inside XIM.
                if (!isStuckInXim(thread.stackTrace)) continue
                // Our own connection, opened on first need.
                val conn = x ?: Xcb.connect()?.also { x = it } ?: run {
                    log("no X connection; stopping")
                    return
                }
                // wakes is written only from the watcher thread, so the increment on a volatile
                // field is not contended.
                if (conn.wake(server)) {
                    wakes++
                    log("woke \"$server\" after the event thread waited ${(now - ping) / 1_000_000} ms in XIM")
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Throwable) {
                // Log and keep watching.
                log("watch: ${e::class.simpleName}: ${e.message}")
            }
        }
    }

    /** `@im=ibus` → `ibus`; `""`/`"none"` → null; `@im=` absent → null. Pure. */
    internal fun ximServerName(xmodifiers: String?): String? =
        xmodifiers
            ?.split('@')
            ?.firstNotNullOfOrNull { it.trim().takeIf { tok -> tok.startsWith("im=") }?.removePrefix("im=")?.trim() }
            ?.takeIf { it.isNotEmpty() && it != "none" }

    private val XIM_CLASSES =
        setOf("sun.awt.X11InputMethodBase", "sun.awt.X11InputMethod", "sun.awt.X11.XInputMethod")

    /**
     * True when the top frame is a native method of one of the X11 input-method classes, or
     * `XlibWrapper.XFilterEvent`.
     */
    internal fun isStuckInXim(stack: Array<StackTraceElement>): Boolean {
        val frame = stack.firstOrNull() ?: return false
        // Only a native top frame counts: the thread is blocked there, not passing through.
        if (!frame.isNativeMethod) return false
        return frame.className in XIM_CLASSES ||
            (frame.className == "sun.awt.X11.XlibWrapper" && frame.methodName == "XFilterEvent")
    }

    // --- our own X connection ---------------------------------------------------------------
    //
    // A separate xcb connection, used only from the watcher thread.

    private class Xcb(private val conn: MemorySegment) {

        /** Sends the selection owner a ClientMessage of our own type. True if it was sent. */
        fun wake(server: String): Boolean {
            // The XIM server owns the selection named by the atom "@server=<name>"; an owner of 0
            // means no server holds it and nothing is sent.
            val owner = selectionOwner(atom("@server=$server"))
            if (owner == 0) return false
            val type = atom(WAKE_ATOM)
            Arena.ofConfined().use { a ->
                // A 32-byte ClientMessage with format 32, addressed to the owner window.
                val event = a.allocate(32).also { it.fill(0) }
                // The event type goes in byte 0 and the format (32-bit data) in byte 1; the
                // remaining data bytes stay zero from the fill.
                event[JAVA_BYTE, 0] = CLIENT_MESSAGE
                event[JAVA_BYTE, 1] = 32
                // The window is at [4..8), the message type at [8..12).
                event[JAVA_INT, 4] = owner
                event[JAVA_INT, 8] = type
                // The leading SegmentAllocator argument is required because xcb_send_event returns
                // its cookie struct by value; propagate is 0, so the owner receives the event
                // directly.
                sendEvent.invokeWithArguments(a, conn, 0.toByte(), owner, 0, event)
            }
            // Without the flush the request could sit in xcb's output buffer and never reach the
            // server.
            flush.invokeWithArguments(conn)
            return true
        }

        private fun atom(name: String): Int = Arena.ofConfined().use { a ->
            val bytes = name.toByteArray(Charsets.ISO_8859_1)
            val segment = a.allocate(bytes.size + 1L)
            MemorySegment.copy(MemorySegment.ofArray(bytes), 0, segment, 0, bytes.size.toLong())
            // only_if_exists is 0, so the atom is created on the server if it does not yet exist.
            val cookie = internAtom.invokeWithArguments(a, conn, 0.toByte(), bytes.size.toShort(), segment) as MemorySegment
            val reply = internAtomReply.invokeWithArguments(conn, cookie, MemorySegment.NULL) as MemorySegment
            // A null reply means the request failed; 0 is returned as "no atom", and there is
            // nothing to free.
            if (reply.address() == 0L) return@use 0
            // The reply is a raw pointer of unknown size, so it is widened to 12 bytes to read the
            // 4-byte field at offset 8.
            val atom = reply.reinterpret(12).get(JAVA_INT, ATOM_ATOM_OFFSET)
            // The reply is malloc'ed by xcb and has to be released with libc free once the field
            // is read.
            free.invokeWithArguments(reply)
            atom
        }

        private fun selectionOwner(selection: Int): Int = Arena.ofConfined().use { a ->
            val cookie = getSelectionOwner.invokeWithArguments(a, conn, selection) as MemorySegment
            val reply = getSelectionOwnerReply.invokeWithArguments(conn, cookie, MemorySegment.NULL) as MemorySegment
            if (reply.address() == 0L) return@use 0
            // Read before free, since the reply memory is invalid afterwards.
            val owner = reply.reinterpret(12).get(JAVA_INT, OWNER_WINDOW_OFFSET)
            free.invokeWithArguments(reply)
            owner
        }

        companion object {

            /**
             * xcb cookies are a struct holding one unsigned int, so they are passed and returned
             * by value with this layout.
             */
            private val COOKIE_LAYOUT = MemoryLayout.structLayout(JAVA_INT.withName("sequence"))

            /** Offset of `atom` in `xcb_intern_atom_reply_t`. */
            private const val ATOM_ATOM_OFFSET = 8L

            /** Offset of `owner` in `xcb_get_selection_owner_reply_t`. */
            private const val OWNER_WINDOW_OFFSET = 8L

            private const val CLIENT_MESSAGE = 33.toByte()

            private val linker = Linker.nativeLinker()
            /**
             * Loaded lazily so that nothing native is touched unless a wake is actually attempted.
             */
            private val libxcb by lazy { SymbolLookup.libraryLookup("libxcb.so.1", Arena.global()) }
            // `free` for the replies xcb hands back.
            private val libc by lazy { linker.defaultLookup() }

            private fun handle(lookup: SymbolLookup, name: String, descriptor: FunctionDescriptor): MethodHandle =
                linker.downcallHandle(lookup.find(name).orElseThrow { UnsatisfiedLinkError(name) }, descriptor)

            private val connectHandle by lazy {
                handle(libxcb, "xcb_connect", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS))
            }
            private val connectionHasError by lazy {
                handle(libxcb, "xcb_connection_has_error", FunctionDescriptor.of(JAVA_INT, ADDRESS))
            }
            private val internAtom by lazy {
                handle(libxcb, "xcb_intern_atom", FunctionDescriptor.of(COOKIE_LAYOUT, ADDRESS, JAVA_BYTE, JAVA_SHORT, ADDRESS))
            }
            private val internAtomReply by lazy {
                handle(libxcb, "xcb_intern_atom_reply", FunctionDescriptor.of(ADDRESS, ADDRESS, COOKIE_LAYOUT, ADDRESS))
            }
            private val getSelectionOwner by lazy {
                handle(libxcb, "xcb_get_selection_owner", FunctionDescriptor.of(COOKIE_LAYOUT, ADDRESS, JAVA_INT))
            }
            private val getSelectionOwnerReply by lazy {
                handle(libxcb, "xcb_get_selection_owner_reply", FunctionDescriptor.of(ADDRESS, ADDRESS, COOKIE_LAYOUT, ADDRESS))
            }
            private val sendEvent by lazy {
                handle(libxcb, "xcb_send_event", FunctionDescriptor.of(COOKIE_LAYOUT, ADDRESS, JAVA_BYTE, JAVA_INT, JAVA_INT, ADDRESS))
            }
            private val flush by lazy { handle(libxcb, "xcb_flush", FunctionDescriptor.of(JAVA_INT, ADDRESS)) }
            private val free by lazy { handle(libc, "free", FunctionDescriptor.ofVoid(ADDRESS)) }

            /** Opens a connection to the default display, or null if that fails. */
            fun connect(): Xcb? {
                val conn = connectHandle.invokeWithArguments(MemorySegment.NULL, MemorySegment.NULL) as MemorySegment
                // xcb_connect may hand back a connection object in an error state rather than
                // null, so both checks are needed.
                if (conn.address() != 0L && (connectionHasError.invokeWithArguments(conn) as Int) == 0) {
                    return Xcb(conn)
                }
                return null
            }
        }
    }
}
