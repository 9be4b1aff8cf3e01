package com.bradania.desktop.ocr.win

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * The WinRT slice of COM that the recognizer needs.
 *
 * COM has no methods. An object is a pointer to a pointer to a vtable, and the
 * vtable is an array of function pointers in a fixed order: the three IUnknown
 * slots come first, then whatever the interface declares. Calling a method is
 * therefore nothing more than reading a slot and calling through it with the
 * object as the first argument, which is what [call] does.
 */
object WinRt {
    private val linker = Linker.nativeLinker()
    private val arena = Arena.global()

    private val combase by lazy { SymbolLookup.libraryLookup("combase", arena) }

    private fun lazyDowncall(name: String, descriptor: FunctionDescriptor): Lazy<MethodHandle> =
        lazy {
            linker.downcallHandle(
                combase.find(name).orElseThrow { UnsatisfiedLinkError(name) },
                descriptor,
            )
        }

    val roInitialize by lazyDowncall(
        "RoInitialize",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
    )
    val roUninitialize by lazyDowncall("RoUninitialize", FunctionDescriptor.ofVoid())
    val RoGetActivationFactory by lazyDowncall(
        "RoGetActivationFactory",
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    val WindowsCreateString by lazyDowncall(
        "WindowsCreateString",
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        ),
    )
    val windowsDeleteString by lazyDowncall(
        "WindowsDeleteString",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )
    val WindowsGetStringRawBuffer by lazyDowncall(
        "WindowsGetStringRawBuffer",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /** Downcall handles per descriptor, built on first use. */
    private val cache = ConcurrentHashMap<FunctionDescriptor, MethodHandle>()

    /** Invoke vtable slot [index] on [self]; `self` is passed ahead of [args]. */
    fun call(self: MemorySegment, index: Int, descriptor: FunctionDescriptor, vararg args: Any): Any? {
        require(self.address() != 0L) { "call on a null interface" }
        // The object's first word points at the vtable; the vtable is sized just far enough to
        // read slot index, e.g. slot 2 on 64-bit needs 24 bytes.
        val vtable = self.reinterpret(ValueLayout.ADDRESS.byteSize())
            .get(ValueLayout.ADDRESS, 0)
            .reinterpret((index + 1) * ValueLayout.ADDRESS.byteSize())
        val slot = vtable.get(ValueLayout.ADDRESS, index.toLong() * ValueLayout.ADDRESS.byteSize())
        // Handles depend only on the descriptor, not on the slot, so one handle serves every
        // method of that shape.
        val handle = cache.getOrPut(descriptor) { linker.downcallHandle(descriptor) }
        // The downcall handle takes the function pointer first, then the C arguments, so self goes
        // second as the implicit this.
        return handle.invokeWithArguments(buildList(args.size + 2) {
            add(slot)
            add(self)
            addAll(args)
        })
    }

    /** The common shape: `HRESULT Method(this, [args...])`. */
    fun hr(vararg args: MemoryLayout): FunctionDescriptor =
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, *args)

    /**
     * Call a method by name rather than slot, resolving the slot from the
     * interface's method table, and return its HRESULT.
     */
    fun invoke(
        self: MemorySegment,
        iface: OcrWinRtBinding.Iface,
        method: String,
        descriptor: FunctionDescriptor,
        vararg args: Any,
    ): Int = call(self, iface.method(method).slot, descriptor, *args) as Int

    /**
     * Null and zero pointers are ignored, so cleanup can run on interfaces that were never
     * obtained.
     */
    fun release(self: MemorySegment?) {
        if (self == null || self.address() == 0L) return
        val release = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)
        // Slot 2 is IUnknown Release, after QueryInterface at 0 and AddRef at 1.
        call(self, 2, release)
    }

    /** `QueryInterface` for [iid]; null when it fails or yields no pointer. */
    fun queryInterface(self: MemorySegment, iid: String, a: Arena): MemorySegment? {
        val out = a.allocate(ValueLayout.ADDRESS)
        val descriptor = hr(p, p)
        // Slot 0 is IUnknown QueryInterface.
        val hr = call(self, 0, descriptor, guid(a, iid), out) as Int
        val pointer = out.get(ValueLayout.ADDRESS, 0)
        // A success code with no pointer written is treated as failure as well.
        return if (failed(hr) || pointer.address() == 0L) null else pointer
    }

    /**
     * Read a COM pointer an out-parameter left in [slot], or null when none was
     * written.
     */
    fun pointerIn(slot: MemorySegment): MemorySegment? =
        slot.get(ValueLayout.ADDRESS, 0).takeUnless { it.address() == 0L }

    /** `RoGetActivationFactory`, returning the interface for [runtimeClass]. */
    fun activationFactory(runtimeClass: String, iid: String, a: Arena): MemorySegment {
        val name = hstring(runtimeClass, a)
        return try {
            val out = a.allocate(ValueLayout.ADDRESS)
            (RoGetActivationFactory.invokeWithArguments(name, guid(a, iid), out) as Int)
                .orThrow("RoGetActivationFactory $runtimeClass")
            // A success HRESULT without a factory pointer is reported with code 0.
            pointerIn(out) ?: throw WinRtException(0, "RoGetActivationFactory $runtimeClass (null)")
        } finally {
            // The class-name HSTRING is deleted on every path, including when the call throws.
            windowsDeleteString.invokeWithArguments(name)
        }
    }

    /** An HRESULT fails when negative; `S_FALSE` counts as success. */
    fun failed(hr: Int): Boolean = hr < 0
    fun hex(hr: Int): String = "0x%08X".format(hr)

    const val RO_INIT_MULTITHREADED = 1
    const val S_OK = 0
    const val S_FALSE = 1
    /**
     * RoInitialize returns this when the thread already holds an incompatible apartment.
     */
    const val RPC_E_CHANGED_MODE: Int = 0x80010106.toInt()

    val p: MemoryLayout = ValueLayout.ADDRESS
    val i: MemoryLayout = ValueLayout.JAVA_INT

    const val REGDB_E_CLASSNOTREG: Int = 0x80040154.toInt()
    const val E_NOINTERFACE: Int = 0x80004002.toInt()

    /** A GUID laid out the way COM stores it, in 16 bytes aligned to 8. */
    fun guid(a: Arena, text: String): MemorySegment {
        val bytes = guidBytes(text)
        val out = a.allocate(16, 8)
        MemorySegment.copy(bytes, 0, out, ValueLayout.JAVA_BYTE, 0, 16)
        return out
    }

    /** The COM layout of a GUID: Data1, Data2 and Data3 little-endian, then the last eight bytes as written. */
    fun guidBytes(text: String): ByteArray {
        // Braces and dashes are optional, so both the braced and bare forms of the same GUID give
        // identical bytes.
        val hex = text.trim('{', '}').replace("-", "")
        require(hex.length == 32 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            "not a GUID: $text"
        }
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Data1 goes through Long because eight hex digits can exceed Int.MAX_VALUE; toInt
            // keeps the low 32 bits.
            putInt(hex.substring(0, 8).toLong(16).toInt())
            putShort(hex.substring(8, 12).toInt(16).toShort())
            putShort(hex.substring(12, 16).toInt(16).toShort())
            // The final eight bytes are copied in text order, unaffected by the little-endian
            // buffer order.
            repeat(8) { put(hex.substring(16 + 2 * it, 18 + 2 * it).toInt(16).toByte()) }
        }.array()
    }

    /** A NUL-terminated UTF-16 string, for anything that is not an HSTRING. */
    fun wide(a: Arena, text: String): MemorySegment =
        a.allocateFrom(ValueLayout.JAVA_BYTE, *(text + '\u0000').toByteArray(Charsets.UTF_16LE))

    /** A raw UTF-16 buffer as returned by `WindowsGetStringRawBuffer`. */
    fun readWide(segment: MemorySegment, chars: Int): String {
        if (chars <= 0 || segment.address() == 0L) return ""
        // Length is in chars, two bytes each, e.g. 5 chars read 10 bytes.
        val bytes = segment.reinterpret(chars * 2L).toArray(ValueLayout.JAVA_BYTE)
        return String(bytes, Charsets.UTF_16LE)
    }

    /**
     * The returned HSTRING is owned by the caller, who must delete it.
     */
    fun hstring(text: String, a: Arena): MemorySegment =
        a.allocate(ValueLayout.ADDRESS).also {
            (WindowsCreateString.invokeWithArguments(wide(a, text), text.length, it) as Int)
                .orThrow("WindowsCreateString")
        }.get(ValueLayout.ADDRESS, 0)

    /**
     * Consumes h: it is always deleted, even when reading fails.
     */
    fun takeHstring(h: MemorySegment, a: Arena): String {
        // A zero handle is the empty HSTRING and has nothing to delete.
        if (h.address() == 0L) return ""
        return try {
            val length = a.allocate(ValueLayout.JAVA_INT)
            // The raw buffer belongs to the HSTRING, so it is read fully before the finally block
            // deletes the handle.
            val buffer = WindowsGetStringRawBuffer.invokeWithArguments(h, length) as MemorySegment
            readWide(buffer, length.get(ValueLayout.JAVA_INT, 0))
        } finally {
            windowsDeleteString.invokeWithArguments(h)
        }
    }

    /** Read the four floats of a rect out of [segment]. */
    fun readRect(segment: MemorySegment): FloatArray =
        FloatArray(4) { index -> segment.get(ValueLayout.JAVA_FLOAT, index * 4L) }

}
